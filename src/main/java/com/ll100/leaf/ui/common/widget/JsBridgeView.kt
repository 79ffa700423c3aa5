/*
 * Wraps an RxBridgeWebView, inflated from js_bridge_view, in a RelativeLayout and exposes its page
 * loading and JavaScript bridge calls using map payloads. Outgoing maps go through
 * JsonUtil.toJson2 and are handed to the web view as strings, and loads and replies come back as
 * RxJava Observables. Page messages reach Kotlin actions through registerHandler, and the page is
 * always answered with an empty JSON object. When the view is built with a FrameLayout, it
 * installs a FullscreenChromeClient whose callback toggles the hosting Activity window's
 * fullscreen and keep-screen-on flags.
 */
package com.ll100.leaf.ui.common.widget

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.JsonUtil
import io.reactivex.Observable
import kotterknife.bindView

class JsBridgeView : RelativeLayout {
  /**
   * Resolved lazily by id, so it works only after inflateLayout has added the layout to this view;
   * each constructor does that first.
   */
  val webView by bindView<RxBridgeWebView>(R.id.js_bridge_view_webview)

  lateinit var prepare: () -> Unit

  constructor(context: Context) : super(context) { inflateLayout(this.context) }
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { inflateLayout(this.context) }
  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) { inflateLayout(this.context) }
  /**
   * Inflates before setupFullscreenClient because that method reads webView.
   */
  constructor(context: Context, frameLayout: FrameLayout) : super(context) { inflateLayout(this.context); setupFullscreenClient(context, frameLayout) }

  /**
   * The context must be an Activity because its window is taken through a cast, and any other
   * Context fails with a ClassCastException. Setting the chrome client also switches JavaScript on
   * in RxBridgeWebView.
   */
  fun setupFullscreenClient(context: Context, frameLayout: FrameLayout)  {
    val chromeClient = FullscreenChromeClient(this, frameLayout, webView)
    chromeClient.setFullscreenListener(FullscreenListener((context as Activity).window))
    webView.webChromeClient = chromeClient
  }

  private fun inflateLayout(context: Context) {
    LayoutInflater.from(context).inflate(R.layout.js_bridge_view, this)
  }

  fun loadDefaultPage(): Observable<String> {
    return webView.loadPage()
  }

  fun loadPage(url: String): Observable<String> {
    return webView.loadPage(url)
  }

  /**
   * The reply is the page's response string, and the web view fails the call if no reply comes
   * within five seconds.
   */
  fun callHandler(name: String, data: Map<String, Any?>): Observable<String> {
    val dataJson = JsonUtil.toJson2(data, Map::class.java)
    return webView.callHandler(name, dataJson)
  }

  /**
   * No reply is awaited.
   */
  fun sendMessage(name: String, data: Map<String, Any?>) {
    val dataJson = JsonUtil.toJson2(data, Map::class.java)
    return webView.sendMessage(name, dataJson)
  }

  fun registerHandler(name: String, action: (String) -> Unit) {
    // The reply is sent only after action returns, so if action throws, the page gets no reply.
    webView.registerHandler(name) { data, callback ->
      action(data)
      callback("{}")
    }
  }

  /**
   * Colours the web view, not this container, which keeps its own background.
   */
  override fun setBackgroundColor(color: Int) {
    webView.setBackgroundColor(color)
  }

  /**
   * Removing the listener restores the WebView's default touch handling.
   */
  fun enableTouch() {
    webView.setOnTouchListener(null)
  }

  fun disableTouch() {
    // Consume every touch so the page does not react
    webView.setOnTouchListener { _, _ -> true }
  }

  /**
   * Calls loadUrl directly, so unlike loadPage it creates and returns no Observable.
   */
  fun loadIndexPage() {
    webView.loadUrl("file:///android_asset/index.html")
  }

  /**
   * Receives fullscreen changes from FullscreenChromeClient and applies them to the given window.
   */
  private class FullscreenListener(val window: Window) : FullscreenChromeClient.FullscreenCallback {
    override fun onFullscreenChanged(enter: Boolean) {
      if (enter) {
        // The attributes object is changed and then assigned back, because the assignment is what
        // makes the window apply the new flags.
        window.attributes
          .also {
            it.flags = it.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            it.flags = it.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          }
          .also { window.attributes = it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
        }
      } else {
        window.attributes
          .also {
            // Clears each flag with a mask; for example, flags and FLAG_FULLSCREEN.inv() leaves
            // every other bit as it was.
            it.flags = it.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            it.flags = it.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
          }
          .also { window.attributes = it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
      }
    }
  }


}
