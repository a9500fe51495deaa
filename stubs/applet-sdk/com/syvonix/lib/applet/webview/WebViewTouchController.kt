// Stand-in for the applet SDK's same-layer touch controller (a mini-program engine, not rebuilt):
// the screen areas of the same-layer native components, and the touch state of the web view.
package com.syvonix.lib.applet.webview

import android.graphics.Rect
import android.view.MotionEvent

class WebViewTouchController {
    private var webViewShouldBeTouched = false
    private var touchActive = false
    var onScrollListener: OnScrollListener? = null
    val nativeAreas = ArrayList<Rect>()

    fun isWebViewShouldBeTouched() = webViewShouldBeTouched

    fun setWebViewShouldBeTouched(touched: Boolean) {
        webViewShouldBeTouched = touched
    }

    fun interface OnScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    class TouchListener(val controller: WebViewTouchController) {
        class TouchWebViewHolder(val listener: TouchListener)
    }

    companion object {
        /** Whether the event's point lies in one of the native components' areas. */
        fun computeTouchFlag(controller: WebViewTouchController, event: MotionEvent) =
            controller.nativeAreas.any { it.contains(event.rawX.toInt(), event.rawY.toInt()) }

        fun setTouchActive(controller: WebViewTouchController, active: Boolean) {
            controller.touchActive = active
        }

        fun isTouchDisabled(controller: WebViewTouchController) = controller.touchActive

        fun scrollListener(controller: WebViewTouchController) = controller.onScrollListener
    }
}
