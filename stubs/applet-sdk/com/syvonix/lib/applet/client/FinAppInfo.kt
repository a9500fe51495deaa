// Stand-in for the applet SDK's applet info (a mini-program engine, not rebuilt).
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.sdk.model.AppletStatus

class FinAppInfo(
    var appId: String? = null,
    var appTitle: String? = null,
    var appAvatar: String? = null,
    var apiServer: String? = null,
    var sequence: Int = 0,
    var finStoreConfig: FinStoreConfig = FinStoreConfig()
) {
    var appType: String = "release"
    var status: AppletStatus = AppletStatus.LISTED
}
