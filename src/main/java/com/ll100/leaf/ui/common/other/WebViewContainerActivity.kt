/*
 * Shows a page in a JsBridgeView once the account session is ready; the address comes from the
 * "url" extra, and the empty subscribe starts loadPage.
 */
package com.ll100.leaf.ui.common.other

import android.os.Bundle
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import kotterknife.bindView

@Version(R.layout.activity_web_view_container)
class WebViewContainerActivity : AccountActivity() {

  val webView: JsBridgeView by bindView(R.id.web_view_container)

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    setToolbarTitle("内容详情")

    val url = intent.getStringExtra("url")
    webView.loadPage(url).subscribe()
  }

}
