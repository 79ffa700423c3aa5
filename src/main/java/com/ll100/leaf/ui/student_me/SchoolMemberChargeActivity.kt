/*
 * Opens the school membership page named by the student's primary class inside a JsBridgeView,
 * once the account session is ready.
 */
package com.ll100.leaf.ui.student_me

import android.os.Bundle
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import kotterknife.bindView

/**
 * Membership through the school: shows the subscription page that the student's class names.
 */
@Version(R.layout.activity_web_view_container)
class SchoolMemberChargeActivity : AccountActivity() {
  val webView: JsBridgeView by bindView(R.id.web_view_container)

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    setToolbarTitle("开通会员")

    // Any missing link in this chain makes url null, and the !! on the next line then throws.
    val url = studentAccount.studentExtra?.primaryClazz?.vampire?.membershipSubscriptionUrl
    // A failed page load shows the error and closes this screen.
    webView.loadPage(url!!).subscribe({}, { alertErrorThenFinish(it) })
  }
}
