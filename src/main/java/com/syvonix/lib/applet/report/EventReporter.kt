/*
 * Turns applet lifecycle, page, click, crash, monitoring and custom-data notifications into event
 * objects and hands each one to the container of the applet's open home activity. Every report
 * method takes the same path: it finds the activity for the applet id and reads the container's
 * app info. It then picks the id to record, keeps the event only for release applets whose store
 * config is not offline, and calls the container's reportApi with a record-name string. The class
 * holds no fields, so calls are independent and need no particular order.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 事件上报工具类
 */
internal class EventReporter : ReportApi {

    /**
     * Starts the launch report; its guard sequence is repeated unchanged by every report method
     * below, so a change to the rules here must be copied to all of them.
     */
    override fun reportAppLaunch(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        launchTime: Long,
        showTime: Int
    ) {
        // The activity is looked up by the caller's appletId before any fallback id is chosen. If
        // no activity is found for that id, the call returns and nothing is recorded.
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        // A blank appletId is replaced by the container's own appId. For example, appletId "" with
        // appInfo.appId "a1" records under "a1", while a non-blank appletId always wins over
        // appInfo.appId.
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        // Reached only when both the passed id and the container's appId are blank; the event is
        // dropped rather than recorded without an id.
        if (finalId.isNullOrBlank()) {
            return
        }
        // Only the exact appType "release" passes, so an applet with appType "trial" or "develop"
        // is skipped, and so is a release applet whose store config is marked offline.
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        // The first argument names the record action on the container; the event carries the
        // resolved finalId and also the original appletId, so a blank input id stays visible in
        // the payload.
        activity.getAppletContainer()
            .reportApi("recordAppletLaunchEvent", AppletLaunchEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                launchTime
            ))
    }

    /**
     * Builds a show event. Unlike launch, it also forwards showTime after launchTime, in that
     * constructor order.
     */
    override fun reportAppShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        launchTime: Long,
        showTime: Int
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordAppletShowEvent", AppletShowEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                launchTime, showTime
            ))
    }

    /**
     * Records an applet going to the background, forwarding duration and the current path after
     * launchTime under the "recordAppletHideEvent" name.
     */
    override fun reportAppHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        launchTime: Long,
        duration: Long,
        path: String
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordAppletHideEvent", AppletHideEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                launchTime, duration, path
            ))
    }

    /**
     * Element clicks carry only the shared fields plus launchTime, the same payload shape as
     * launch and share, but under "recordElementClickEvent".
     */
    override fun reportElementClick(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        launchTime: Long
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordElementClickEvent", ElementClickEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                launchTime
            ))
    }

    /**
     * The start report passes four extra values, in order desc, duration, startType and path,
     * after launchTime. Keep that order aligned with the AppletStartEvent constructor if either
     * side changes.
     */
    override fun reportAppStart(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        launchTime: Long,
        desc: String,
        duration: Long,
        startType: String,
        path: String
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordAppletStartEvent", AppletStartEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                launchTime, desc, duration, startType, path
            ))
    }

    /**
     * For page events the page fields come before launchTime (pageId, pagePath, launchTime),
     * whereas applet-level events put launchTime first.
     */
    override fun reportPageShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        launchTime: Long
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer().reportApi("recordPageShowEvent", PageShowEvent(
            finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
            pageId, pagePath, launchTime
        ))
    }

    /**
     * Start failures place desc before launchTime, the reverse of reportAppStart, where desc
     * follows launchTime.
     */
    override fun reportAppStartFail(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        launchTime: Long
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordAppletStartFailEvent", AppletStartFailEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                desc, launchTime
            ))
    }

    /**
     * Page hide adds the time spent on the page as duration after launchTime; pageId and pagePath
     * identify which page closed.
     */
    override fun reportPageHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        launchTime: Long,
        duration: Long
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer().reportApi(
            "recordPageHideEvent", PageHideEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                pageId, pagePath, launchTime, duration
            )
        )
    }

    /**
     * Close reports carry both launchTime and finishTime plus duration and the last path. The
     * three timing values are passed through as given and not checked against each other here.
     */
    override fun reportAppClose(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        launchTime: Long,
        finishTime: Long,
        duration: Long,
        path: String
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordAppletCloseEvent", AppletCloseEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                launchTime, finishTime, duration, path
            ))
    }

    /**
     * Sandbox crashes use the same desc-then-launchTime layout as start failures, under
     * "recordSandboxCrashEvent".
     */
    override fun reportSandboxCrash(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        launchTime: Long
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordSandboxCrashEvent", SandboxCrashEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                desc, launchTime
            ))
    }

    /**
     * Share events forward only the shared fields and launchTime, under "recordAppletShareEvent".
     */
    override fun reportAppShare(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        launchTime: Long
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordAppletShareEvent", AppletShareEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                launchTime
            ))
    }

    /**
     * Page load timing follows the page-event layout: pageId, pagePath, launchTime, then duration.
     */
    override fun reportPageLoad(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        launchTime: Long,
        duration: Long
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordPageLoadEvent", PageLoadEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion,
                organId, apiUrl, pageId, pagePath, launchTime, duration
            ))
    }

    /**
     * Besides the reporting apiUrl, access exceptions carry a separate url for the failed
     * resource, followed by desc and launchTime. The two URL values must not be swapped when
     * editing the argument list.
     */
    override fun reportAccessException(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        launchTime: Long
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer().reportApi("recordAccessExceptionEvent", AccessExceptionEvent(
            finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId,
            apiUrl, url, desc, launchTime
        ))
    }

    /**
     * Monitoring events pass eventType and eventName before launchTime and an opaque payload
     * string last. The payload is forwarded as given, with no parsing here.
     */
    override fun reportApmMonitor(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        launchTime: Long,
        payload: String
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer().reportApi("recordApmMonitorEvent", ApmMonitorEvent(
            finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
            eventType, eventName, launchTime, payload
        ))
    }

    /**
     * Custom data is forwarded as a single string after launchTime, under "recordCustomDataEvent".
     */
    override fun reportCustomData(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isYoungMode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        launchTime: Long,
        customData: String
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val appInfo = activity.getAppletContainer().finAppInfo
        val finalId = if (appletId.isNullOrBlank()) appInfo.appId else appletId
        if (finalId.isNullOrBlank()) {
            return
        }
        if (appInfo.appType != "release" || appInfo.finStoreConfig.isOffline) {
            return
        }
        activity.getAppletContainer()
            .reportApi("recordCustomDataEvent", CustomDataEvent(
                finalId, appInfo, appletId, appletVersion, sequence, frameworkVersion, organId, apiUrl,
                launchTime, customData
            ))
    }

    /**
     * The callback is not stored, so the class stays without fields and nothing calls the callback
     * back.
     */
    override fun <T : ReportApi.Callback> registerCallback(callback: T) {
    }

    /**
     * Returns null for every apiServer and sequence, so callers reading pending events get no list
     * from this reporter.
     */
    override fun getPendingEvents(apiServer: String, sequence: Int): List<ReportEvent>? {
        return null
    }

    /**
     * The events list is not read or sent; recording in this class goes only through the
     * container's reportApi calls above.
     */
    override fun uploadEvents(apiServer: String, events: List<ReportEvent>) {
    }
}
