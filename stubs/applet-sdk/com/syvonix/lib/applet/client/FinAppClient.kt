// Stand-in for the applet SDK's client (a mini-program engine, not rebuilt): keeps the config that
// the host hands in and gives the applet API manager.
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.AppletApiManager

object FinAppClient {
    const val ERROR_INIT = 10001

    var finAppConfig: FinAppConfig? = null
        private set
    val appletApiManager = AppletApiManager()

    /** Succeeds when at least one store config has an sdkKey and an apiServer. */
    fun init(application: Application, config: FinAppConfig, callback: FinCallback<Any?>) {
        finAppConfig = config
        if (config.finStoreConfigs.any { !it.sdkKey.isNullOrEmpty() && !it.apiServer.isNullOrEmpty() }) {
            callback.onSuccess(null)
        } else {
            callback.onError(ERROR_INIT, "no store config with sdkKey and apiServer")
        }
    }

    /** True only in the applet process, <package>:FinApp. */
    fun isFinAppProcess(context: Context) = Application.getProcessName() == context.packageName + ":FinApp"
}
