// Stand-in for the applet SDK's environment (a mini-program engine, not rebuilt): the activity of
// each applet that runs.
package com.syvonix.lib.applet.main

import android.app.Activity

object FinAppEnv {
    private val appletActivities = HashMap<String?, Activity>()

    fun register(appId: String?, activity: Activity) {
        appletActivities[appId] = activity
    }

    fun unregister(appId: String?, activity: Activity) {
        appletActivities.remove(appId, activity)
    }

    fun getAppletActivity(appId: String?): Activity? = appletActivities[appId]
}
