// Stand-in for the applet SDK's handler types (a mini-program engine, not rebuilt): the classes
// that FinAppConfig.Builder takes, which the SDK creates and calls when an applet shares, asks for
// the user profile, or records a performance point.
package com.syvonix.lib.applet.interfaces

interface IShareAppletHandler {
    fun onShareApplet(appId: String, params: MutableMap<String, Any?>)
}

interface IGetUserProfileHandler {
    fun getUserProfile(appId: String)
}

interface IPerformanceRecordDelegate {
    fun onPerformanceRecord(appId: String, record: MutableMap<String, Any?>)
}
