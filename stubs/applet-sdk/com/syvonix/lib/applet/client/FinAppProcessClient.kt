// Stand-in for the applet SDK's client inside the applet process (a mini-program engine, not
// rebuilt).
package com.syvonix.lib.applet.client

import android.app.Activity

import com.syvonix.lib.applet.main.FinAppEnv

object FinAppProcessClient {
    fun getAppletProcessApiManager() = FinAppClient.appletApiManager

    fun getAppletProcessActivity(appId: String?): Activity? = FinAppEnv.getAppletActivity(appId)
}
