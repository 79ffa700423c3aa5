/*
 * Swaps a page's fullscreen video into place. onShowCustomView hides the content view, fills the
 * container with the supplied view and tells the listener true. onHideCustomView undoes each step,
 * tells the WebView through the stored callback and then tells the listener false. customView is
 * the shared state that pairs the two calls.
 */
package com.ll100.leaf.ui.common.widget

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Shows a page's fullscreen video in the given container in place of the web content, and tells
 * the listener when fullscreen starts and ends.
 */
class FullscreenChromeClient(private val contentView: View, private val videoContainer: ViewGroup, webView: WebView) : WebChromeClient() {
    interface FullscreenCallback {
        fun onFullscreenChanged(enter: Boolean)
    }

    private var fullscreenListener: FullscreenCallback? = null
    /**
     * Set only between onShowCustomView and onHideCustomView; null means no fullscreen view is
     * showing.
     */
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    fun setFullscreenListener(listener: FullscreenCallback) {
        fullscreenListener = listener
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        customView = view
        customViewCallback = callback
        contentView.visibility = View.INVISIBLE
        videoContainer.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoContainer.visibility = View.VISIBLE
        fullscreenListener?.onFullscreenChanged(true)
    }

    override fun onHideCustomView() {
        // A hide that comes without an earlier show returns here, so the listener is never told
        // false without a true before it.
        val view = customView ?: return
        videoContainer.removeView(view)
        videoContainer.visibility = View.GONE
        contentView.visibility = View.VISIBLE
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
        fullscreenListener?.onFullscreenChanged(false)
    }
}
