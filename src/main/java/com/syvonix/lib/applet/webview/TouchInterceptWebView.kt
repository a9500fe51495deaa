/*
 * A WebView that hands its touch and scroll decisions to the WebViewTouchController reached
 * through its holder's listener. The controller's flags decide whether the WebView intercepts or
 * handles touches.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

@SuppressLint("ViewConstructor")
class TouchInterceptWebView(
    private val holder: WebViewTouchController.TouchListener.TouchWebViewHolder,
    context: Context
) : WebView(context) {

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true intercepts the gesture from child views while the controller asks for the
        // WebView to be touched.
        return if (holder.listener.controller.isWebViewShouldBeTouched()) true else super.onInterceptTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The safe call skips forwarding when the controller has no scroll listener.
        WebViewTouchController.scrollListener(holder.listener.controller)?.onScrollChanged(l, t, oldl, oldt)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The flag is cleared on every event, so only ACTION_DOWN can set it again.
        WebViewTouchController.setTouchActive(holder.listener.controller, false)
        if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            holder.listener.controller.setWebViewShouldBeTouched(false)
        } else if (event?.action == MotionEvent.ACTION_DOWN) {
            holder.listener.controller.apply {
                WebViewTouchController.setTouchActive(this, WebViewTouchController.computeTouchFlag(this, event))
            }
        }
        // Returning false leaves the event unconsumed, so WebView's own touch handling is skipped.
        if (WebViewTouchController.isTouchDisabled(holder.listener.controller))
            return false
        return super.onTouchEvent(event)
    }
}
