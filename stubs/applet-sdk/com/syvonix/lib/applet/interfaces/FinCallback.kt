// Stand-in for the applet SDK's callback (a mini-program engine, not rebuilt).
package com.syvonix.lib.applet.interfaces

interface FinCallback<T> {
    fun onSuccess(result: T)

    fun onError(code: Int, error: String)

    fun onProgress(status: Int, info: String)
}
