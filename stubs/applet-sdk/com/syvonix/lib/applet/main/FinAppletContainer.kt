// Stand-in for the applet SDK's applet container (a mini-program engine, not rebuilt): the applet's
// info, and the report events that it keeps with their record names for the SDK's upload.
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.ReportEvent

class FinAppletContainer(val finAppInfo: FinAppInfo) {
    val reportedEvents = ArrayList<Pair<String, ReportEvent>>()

    fun reportApi(name: String, event: ReportEvent) {
        reportedEvents.add(name to event)
    }
}
