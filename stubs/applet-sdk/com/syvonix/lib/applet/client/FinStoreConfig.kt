// Stand-in for the applet SDK's store config (a mini-program engine, not rebuilt): one applet
// server account.
package com.syvonix.lib.applet.client

class FinStoreConfig(
    val sdkKey: String? = null,
    val sdkSecret: String? = null,
    val apiServer: String? = null,
    val apmServer: String? = null,
    val apiPrefix: String? = null,
    val fingerprint: String? = null,
    val cryptType: String? = null,
    val encryptServerData: Boolean = false,
    val enablePreloadFramework: Boolean = true
) {
    var isOffline: Boolean = false
}
