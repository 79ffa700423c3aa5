/*
 * Extends the jsbridge BridgeWebView so that page loads and JavaScript handler calls are exposed
 * as RxJava Observables. loadPage creates a ReplaySubject, and the custom web view client
 * completes it with the finished URL or fails it on a load error. Outgoing payloads are encoded as
 * UTF-8 and then Base64 before crossing the bridge. Every load method first registers a JavaScript
 * interface whose notifyVideoEnd closes the custom view of the FullscreenChromeClient kept by
 * setWebChromeClient.
 */
package com.ll100.leaf.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.ll100.bang_chinese.R
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject
import java.util.concurrent.TimeUnit

class RxBridgeWebView : BridgeWebView {
  /**
   * Set by the first loadPage and never cleared, so every later loadPage caller shares one result.
   */
  private var subject: ReplaySubject<String>? = null

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
  constructor(context: Context) : super(context)

  override fun generateBridgeWebViewClient(): BridgeWebViewClient {
    return object : BridgeWebViewClient(this) {
      override fun onPageFinished(view: WebView, url: String?) {
        // Emits the URL, or an empty string if there is none, and then completes; ReplaySubject
        // replays both to subscribers that arrive later.
        subject!!.onNext(url ?: "")
        subject!!.onComplete()

        super.onPageFinished(view, url)
      }

      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // Errors for URLs with this prefix are ignored and leave the subject open.
        if (failingUrl!!.startsWith("wvjbscheme://")) {
          return
        }

        val errorMessage = "无法载入数据, 请重试!"+ "errorCode = "+errorCode +"description = "+description+"failingUrl = "+failingUrl
        // Fails the load Observable with a RuntimeException that carries the code, description and
        // URL.
        subject!!.onError(RuntimeException(errorMessage))
        super.onReceivedError(view, errorCode, description, failingUrl)
      }
    }
  }

  @JvmOverloads
  fun loadPage(url: String? = null): Observable<String> {
    val page = url ?: "file:///android_asset/index.html"

    // Once a subject exists, this returns it and loads nothing, whatever url is passed.
    subject?.run {
      return this
    }

    subject = ReplaySubject.create()
    loadUrl(page)
    setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
    return subject!!
  }

  fun callHandler(name: String, data: String): Observable<String> {
    // Observable.create is cold, so each subscription sends the call to the page again, and the
    // subscriber gets a TimeoutException if no reply comes within five seconds.
    return Observable.create<String> { subscriber ->
      val dataBase64 = Base64.encodeToString(data.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
      callHandler(name, dataBase64) { responseJson ->
        subscriber.onNext(responseJson)
        subscriber.onComplete()
      }
    }
    .timeout(5, TimeUnit.SECONDS)
  }

  fun sendMessage(name: String, data: String) {
    val dataBase64 = Base64.encodeToString(data.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
    // A null callback means no reply is handled.
    callHandler(name, dataBase64, null)
  }

  /**
   * Adapts a Kotlin action, which takes the data and a reply function, to the library's
   * BridgeHandler interface.
   */
  private class ScriptHandler(val action: (String, (String) -> Unit) -> Unit) : BridgeHandler {
    override fun handler(data: String, callback: CallBackFunction?) {
      action(data) { responseData ->
        callback!!.onCallBack(responseData)
      }
    }
  }

  fun registerHandler(name: String, action: (String, (String) -> Unit) -> Unit) {
    registerHandler(name, ScriptHandler(action))
  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun setWebChromeClient(client: WebChromeClient) {
    // JavaScript is switched on whenever any chrome client is set.
    settings.javaScriptEnabled = true

    // Keep the fullscreen client so the video bridge can hide its custom view
    if (client is FullscreenChromeClient) {
      mChromeClient = client
    }
    super.setWebChromeClient(client)
  }

  private var mChromeClient: FullscreenChromeClient? = null
  /**
   * Ensures the interface is added only once per view.
   */
  private var bridgeInjected: Boolean = false
  private fun injectBridge() {
    if (!bridgeInjected) {
      addJavascriptInterface(VideoBridge(), "_VideoEnabledWebView")
      bridgeInjected = true
    }
  }

  override fun loadData(data: String, mimeType: String, encoding: String) {
    injectBridge()
    super.loadData(data, mimeType, encoding)
  }

  override fun loadDataWithBaseURL(baseUrl: String, data: String, mimeType: String, encoding: String, historyUrl: String) {
    injectBridge()
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
  }

  override fun loadUrl(url: String) {
    injectBridge()
    super.loadUrl(url)
  }

  override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
    injectBridge()
    super.loadUrl(url, additionalHttpHeaders)
  }

  /**
   * Page scripts see this object as _VideoEnabledWebView.
   */
  inner class VideoBridge {
    @JavascriptInterface
    fun notifyVideoEnd() {
      Log.d("___", "GOT IT")
      // JavascriptInterface methods run off the main thread, so hiding the view is posted to the
      // main looper.
      Handler(Looper.getMainLooper()).post(Runnable {
        if (mChromeClient != null) {
          mChromeClient!!.onHideCustomView()
        }
      })
    }
  }
}
