// Stand-in for the applet SDK's applet API manager (a mini-program engine, not rebuilt): it runs no
// applet pages and answers from what it was given, in memory: the applets used, those running, and
// the current one.
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.AppletStatus
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse

class AppletApiManager {
    companion object {
        const val ERROR_APP_ID = 10002
        const val ERROR_API_SERVER = 10003
    }

    private val usedApplets = LinkedHashMap<String?, FinAppInfo>()
    private val runningApplets = LinkedHashMap<String?, FinAppInfo>()
    var appletLifecycleObserver: IAppletLifecycleObserver? = null
    var activityTransitionAnim: Any? = null
    var currentAppletId: String? = null
        private set
    /** The launch parameters of the last applet opened. */
    var lastRequest: IFinAppletRequest? = null
        private set

    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>?) {
        val appId = request.appId
        if (appId.isNullOrBlank()) {
            callback?.onError(ERROR_APP_ID, "appId is blank")
            appletLifecycleObserver?.onOpenFailure(appId ?: "", "appId is blank")
            return
        }
        val storeConfig = FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull { it.apiServer == request.apiServer }
        val info = FinAppInfo(appId, request.appTitle, request.appAvatar, request.apiServer, request.sequence,
            storeConfig ?: FinStoreConfig(apiServer = request.apiServer))
        usedApplets[appId] = info
        runningApplets[appId] = info
        currentAppletId = appId
        lastRequest = request
        callback?.onProgress(1, "applet info ready")
        context.startActivity(Intent(context, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_APP_ID, appId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        callback?.onProgress(2, "applet page started")
        appletLifecycleObserver?.onInitCompletion(appId)
        appletLifecycleObserver?.onOpen(appId)
        callback?.onSuccess(appId)
    }

    /** The used applets whose id or title contains the text. */
    fun searchApplet(request: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        if (request.apiServer.isNullOrBlank()) return callback.onError(ERROR_API_SERVER, "apiServer is blank")
        val text = request.text ?: ""
        callback.onSuccess(SearchAppletResponse(usedApplets.values.filter {
            it.appId?.contains(text) == true || it.appTitle?.contains(text) == true
        }))
    }

    fun downloadApplets(context: Context, apiServer: String?, appIds: List<String>, isBatchDownloadApplets: Boolean,
                        callback: FinSimpleCallback<List<AppletDownLoadInfo>>) {
        if (apiServer.isNullOrBlank()) return callback.onError(ERROR_API_SERVER, "apiServer is blank")
        callback.onSuccess(appIds.map { AppletDownLoadInfo(it) })
    }

    /** The used applets of the asked status, paged from pageNo 1, with their total. */
    fun getBindApplets(request: FetchBindAppletRequest, callback: FinSimpleCallback<FetchBindAppletResponse>) {
        if (request.apiServer.isNullOrBlank()) return callback.onError(ERROR_API_SERVER, "apiServer is blank")
        val found = usedApplets.values.filter { request.appletStatus == AppletStatus.ALL || it.status == request.appletStatus }
        val page = found.drop((request.pageNo - 1).coerceAtLeast(0) * request.pageSize).take(request.pageSize)
        callback.onSuccess(FetchBindAppletResponse(page, found.size))
    }

    /** Draws the running applet's window (its content unless full screen); null when it isn't running. */
    fun captureAppletPicture(appId: String?, isFullScreen: Boolean?, callback: FinSimpleCallback<Bitmap?>) {
        val activity = if (runningApplets.containsKey(appId)) FinAppEnv.getAppletActivity(appId) else null
        if (activity == null) return callback.onSuccess(null)
        val view = if (isFullScreen == true) activity.window.decorView else activity.findViewById<View>(android.R.id.content)!!
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        callback.onSuccess(bitmap)
    }

    fun moveTaskToFront(appId: String?) {
        if (!runningApplets.containsKey(appId)) return
        currentAppletId = appId
        (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.moveTaskToFront()
    }

    fun closeApplet(appId: String?) = stop(appId, false)

    fun closeApplets() = runningApplets.keys.toList().forEach { stop(it, false) }

    fun finishRunningApplet(appId: String?) = stop(appId, true)

    fun finishAllRunningApplets() = runningApplets.keys.toList().forEach { stop(it, true) }

    private fun stop(appId: String?, destroy: Boolean) {
        if (runningApplets.remove(appId) == null || appId == null) return
        FinAppEnv.getAppletActivity(appId)?.finish()
        if (currentAppletId == appId) currentAppletId = runningApplets.keys.lastOrNull()
        if (destroy) appletLifecycleObserver?.onDestroy(appId) else appletLifecycleObserver?.onClose(appId)
    }

    fun getAppletInfo(appId: String?): FinAppInfo? = runningApplets[appId]

    fun getUsedApplet(appId: String?): FinAppInfo? = usedApplets[appId]

    fun getUsedApplets(): List<FinAppInfo> = usedApplets.values.toList()

    fun isUsedApplet(appId: String?) = usedApplets.containsKey(appId)

    fun removeUsedApplet(appId: String?) {
        usedApplets.remove(appId)
    }

    fun removeAllUsedApplets() = usedApplets.clear()
}
