// Stand-in for the applet SDK's lifecycle observer (a mini-program engine, not rebuilt).
package com.syvonix.lib.applet.sdk.api

interface IAppletLifecycleObserver {
    fun onInitCompletion(appId: String)

    fun onOpen(appId: String)

    fun onOpenFailure(appId: String, errorMsg: String)

    fun onInActive(appId: String)

    fun onActive(appId: String)

    fun onClose(appId: String)

    fun onDestroy(appId: String)
}
