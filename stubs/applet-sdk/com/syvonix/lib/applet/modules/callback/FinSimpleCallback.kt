// Stand-in for the applet SDK's callback without progress (a mini-program engine, not rebuilt).
package com.syvonix.lib.applet.modules.callback

interface FinSimpleCallback<T> {
    fun onSuccess(result: T)

    fun onError(code: Int, error: String)
}
