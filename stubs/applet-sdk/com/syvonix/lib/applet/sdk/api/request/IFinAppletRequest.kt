// Stand-in for the applet SDK's open requests (a mini-program engine, not rebuilt): what the page
// asks to open, by appId or by QR code.
package com.syvonix.lib.applet.sdk.api.request

import android.net.Uri

abstract class IFinAppletRequest {
    enum class ProcessMode { SINGLE, MULTI }

    enum class TaskMode { SINGLE, MULTI }

    enum class ReLaunchMode { NEVER, PARAMS_EXIST, ONLY_PARAMS_DIFF, ALWAYS }

    abstract val appId: String?
    open val apiServer: String? get() = null
    open val sequence: Int get() = 0
    var appTitle: String? = null
    var appAvatar: String? = null
    var schemes: Array<String>? = null
    var processMode: ProcessMode = ProcessMode.MULTI
    var taskMode: TaskMode = TaskMode.MULTI
    var hideMiniProgramCloseButton: Boolean = false
    var hideMiniProgramMoreButton: Boolean = false
    var from: Int = 0
    var reLaunchMode: ReLaunchMode? = null

    companion object {
        fun fromAppId(apiServer: String?, appId: String?) = RemoteFinAppletRequest(apiServer, appId)

        fun fromQrCode(qrCode: String?) = QrCodeFinAppletRequest(qrCode)
    }
}

class RemoteFinAppletRequest(override val apiServer: String?, override val appId: String?) : IFinAppletRequest() {
    override var sequence: Int = 0
    var startParams: Map<String, String?>? = null
}

/** The applet's id is the last path segment of the code's text. */
class QrCodeFinAppletRequest(val qrCode: String?) : IFinAppletRequest() {
    override val appId: String? get() = qrCode?.let { Uri.parse(it).lastPathSegment }
}
