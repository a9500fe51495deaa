// Stand-in for the applet SDK's applet activity (a mini-program engine, not rebuilt): it runs no
// applet pages. It shows the configured loading view, registers with FinAppEnv under its applet's
// id, tells the lifecycle observer when its applet comes to the front or goes to the back, and
// reports its applet's launch, show, hide and close through EventReporter, as the SDK does.
package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.report.EventReporter

class FinAppHomeActivity : Activity() {
    companion object {
        const val EXTRA_APP_ID = "appId"
    }

    private val reporter = EventReporter()
    private lateinit var appletContainer: FinAppletContainer
    private var appId = ""
    private var launchTime = 0L
    private var showTime = 0L

    fun getAppletContainer() = appletContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appId = intent.getStringExtra(EXTRA_APP_ID) ?: ""
        appletContainer = FinAppletContainer(FinAppClient.appletApiManager.getUsedApplet(appId) ?: FinAppInfo(appId))
        val loading = FinAppClient.finAppConfig?.uiConfig?.loadingLayoutCls
        setContentView(loading?.getConstructor(Context::class.java)?.newInstance(this) ?: FrameLayout(this))
        FinAppEnv.register(appId, this)
        launchTime = System.currentTimeMillis()
        val info = appletContainer.finAppInfo
        reporter.reportAppLaunch(appId, "", info.sequence, false, "", "", info.apiServer ?: "", launchTime, 0)
    }

    override fun onResume() {
        super.onResume()
        showTime = System.currentTimeMillis()
        FinAppClient.appletApiManager.appletLifecycleObserver?.onActive(appId)
        val info = appletContainer.finAppInfo
        reporter.reportAppShow(appId, "", info.sequence, false, "", "", info.apiServer ?: "", launchTime,
            (showTime - launchTime).toInt())
    }

    override fun onPause() {
        val info = appletContainer.finAppInfo
        reporter.reportAppHide(appId, "", info.sequence, false, "", "", info.apiServer ?: "", launchTime,
            System.currentTimeMillis() - showTime, "")
        FinAppClient.appletApiManager.appletLifecycleObserver?.onInActive(appId)
        super.onPause()
    }

    override fun onDestroy() {
        val info = appletContainer.finAppInfo
        val now = System.currentTimeMillis()
        reporter.reportAppClose(appId, "", info.sequence, false, "", "", info.apiServer ?: "", launchTime, now,
            now - launchTime, "")
        FinAppEnv.unregister(appId, this)
        super.onDestroy()
    }

    /** Brings this applet's task forward. */
    fun moveTaskToFront() {
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
    }
}
