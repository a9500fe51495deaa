// Stand-in for the applet SDK's report interface (a mini-program engine, not rebuilt): the calls that
// the SDK makes to report an applet's events.
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

interface ReportApi {
    interface Callback

    fun reportAppLaunch(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, launchTime: Long, showTime: Int)

    fun reportAppShow(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, launchTime: Long, showTime: Int)

    fun reportAppHide(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, launchTime: Long, duration: Long, path: String)

    fun reportElementClick(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, launchTime: Long)

    fun reportAppStart(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, launchTime: Long, desc: String, duration: Long, startType: String, path: String)

    fun reportPageShow(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, launchTime: Long)

    fun reportAppStartFail(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, desc: String, launchTime: Long)

    fun reportPageHide(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, launchTime: Long, duration: Long)

    fun reportAppClose(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, launchTime: Long, finishTime: Long, duration: Long, path: String)

    fun reportSandboxCrash(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, desc: String, launchTime: Long)

    fun reportAppShare(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, launchTime: Long)

    fun reportPageLoad(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, launchTime: Long, duration: Long)

    fun reportAccessException(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, url: String, desc: String, launchTime: Long)

    fun reportApmMonitor(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, eventType: String, eventName: String, launchTime: Long, payload: String)

    fun reportCustomData(appletId: String, appletVersion: String, sequence: Int, isYoungMode: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, launchTime: Long, customData: String)

    fun <T : ReportApi.Callback> registerCallback(callback: T)

    fun getPendingEvents(apiServer: String, sequence: Int): List<ReportEvent>?

    fun uploadEvents(apiServer: String, events: List<ReportEvent>)
}
