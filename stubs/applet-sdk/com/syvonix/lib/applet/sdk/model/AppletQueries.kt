// Stand-in for the applet SDK's search and bound-applet queries (a mini-program engine, not
// rebuilt).
package com.syvonix.lib.applet.sdk.model

import com.syvonix.lib.applet.client.FinAppInfo

class SearchAppletRequest(val apiServer: String?, val text: String?)

class SearchAppletResponse(val list: List<FinAppInfo>)

class FetchBindAppletRequest(
    val apiServer: String?,
    val appClass: String?,
    val appletStatus: AppletStatus,
    val containForbidden: Boolean,
    val pageNo: Int,
    val pageSize: Int
)

class FetchBindAppletResponse(val list: List<FinAppInfo>, val total: Int)
