// Stand-in for the applet SDK's report events (a mini-program engine, not rebuilt): plain data, one
// class an event, holding its fields in the order that EventReporter passes them.
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.ReportEvent

class AppletLaunchEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val launchTime: Long
) : ReportEvent()

class AppletShowEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val launchTime: Long, val showTime: Int
) : ReportEvent()

class AppletHideEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val launchTime: Long, val duration: Long, val path: String
) : ReportEvent()

class ElementClickEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val launchTime: Long
) : ReportEvent()

class AppletStartEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val launchTime: Long, val desc: String, val duration: Long, val startType: String, val path: String
) : ReportEvent()

class PageShowEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val pageId: String, val pagePath: String, val launchTime: Long
) : ReportEvent()

class AppletStartFailEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val desc: String, val launchTime: Long
) : ReportEvent()

class PageHideEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val pageId: String, val pagePath: String, val launchTime: Long, val duration: Long
) : ReportEvent()

class AppletCloseEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val launchTime: Long, val finishTime: Long, val duration: Long, val path: String
) : ReportEvent()

class SandboxCrashEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val desc: String, val launchTime: Long
) : ReportEvent()

class AppletShareEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val launchTime: Long
) : ReportEvent()

class PageLoadEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val pageId: String, val pagePath: String, val launchTime: Long, val duration: Long
) : ReportEvent()

class AccessExceptionEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val url: String, val desc: String, val launchTime: Long
) : ReportEvent()

class ApmMonitorEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val eventType: String, val eventName: String, val launchTime: Long, val payload: String
) : ReportEvent()

class CustomDataEvent(
    val appId: String, val appInfo: FinAppInfo, val appletId: String, val appletVersion: String,
    val sequence: Int, val frameworkVersion: String, val organId: String, val apiUrl: String,
    val launchTime: Long, val customData: String
) : ReportEvent()
