/*
 * Shows the student's membership state and gives the single button an action that fits it.
 * onSessionReady reads studentAccount's studentExtra and picks one of three cases: expired and
 * never subscribed, where the button requests a trial; expired after an earlier subscription,
 * where the expiry date is shown and the button opens the charge screen; or not expired, where the
 * expiry date is shown and the button also opens the charge screen. A successful trial response
 * goes through refreshMember to applyMemberAndExit, which saves the returned account and leaves.
 * slideFromBottom is read from the intent during setup and decides how leaving is animated.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.MemberTrialRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.student_me.MemberChargeTabActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

@Version(R.layout.activity_vip_achieve)
class StudentMemberExpiredActivity : AccountActivity() {
  /**
   * Set from the "intentInBottomOutBottom" extra, which defaults to false when absent, and read
   * only by onBackPressed.
   */
  private var slideFromBottom: Boolean = false
  val expirationTextView: TextView by bindView(R.id.vip_achieve_expiration_tv)
  val expirationBuyButton: Button by bindView(R.id.vip_achieve_expiration_buy)

  companion object {
    // Static entry used as the trial request's success callback; it only forwards to the private
    // applyMemberAndExit.
    @JvmStatic
    fun refreshMember(activity: StudentMemberExpiredActivity, account: Account) {
      activity.applyMemberAndExit(account)
    }
  }

  override fun onSessionReady(bundle: Bundle?) {
    setupToolbar()
    setToolbarTitle("开通会员")

    slideFromBottom = intent.getBooleanExtra("intentInBottomOutBottom", false)
    val account = studentAccount

    // studentExtra is asserted non-null here and in every branch below, so an account without it
    // throws NullPointerException.
    if (account.studentExtra!!.isMemberExpired()) {
      if (account.studentExtra!!.isNeverMemberSubscribed()) {
        expirationTextView.text = "您尚未开通会员, 开通后可免费试用30天"
        expirationBuyButton.setOnClickListener {
          // The response is observed on the main thread because the success path updates the store
          // and finishes the activity; on error alertError runs and the screen stays open.
          executeRequest(MemberTrialRequest().apply { buildMultipartBuilder() })
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(Consumer { refreshMember(this, it) }, Consumer<Throwable> { alertError(it) })
        }
      } else {
        // The formatted expiry date sits in an orange font tag between grey ones;
        // memberExpiredOn!! throws if an expired member has no date.
        expirationTextView.text = Html.fromHtml("<font color=#A2A2A2>您的会员  </font> <font color=#F49B4E>" +
            DisplayFormat.formatDate(account.studentExtra!!.memberExpiredOn!!, DisplayFormat.getDatePattern()) + "</font>" +
            "<font color=#A2A2A2>已到期</font>" +
            "<br>" +
            "<font color=#A2A2A2>请进行续费</font>")
        expirationBuyButton.text = "立即续费会员"
        expirationBuyButton.setOnClickListener {
          val intent = Intent(this, MemberChargeTabActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
          }
          startActivity(intent)
          // The charge screen slides in from the right and this screen gets no exit animation; the
          // non-expired branch below launches it the same way.
          overridePendingTransition(R.anim.activity_slide_in_from_right, 0)
        }
      }
    } else {
      // Not expired: only the current expiry date is shown, and memberExpiredOn is again asserted
      // non-null.
      expirationTextView.text = Html.fromHtml("<font color=#A2A2A2>会员到期时间为</font> <font color=#F49B4E>" +
          DisplayFormat.formatDate(account.studentExtra!!.memberExpiredOn!!, DisplayFormat.getDatePattern())  + "</font>")
      expirationBuyButton.text = "立即开通会员"
      expirationBuyButton.setOnClickListener {
        val intent = Intent(this, MemberChargeTabActivity::class.java).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        }
        startActivity(intent)
        overridePendingTransition(R.anim.activity_slide_in_from_right, 0)
      }
    }
  }

  /**
   * The account is saved to userStore before onBackPressed finishes the activity.
   */
  private fun applyMemberAndExit(account: Account) {
    userStore.updateAccount(account)
    onBackPressed()
  }

  override fun onBackPressed() {
    finish()
    // The transition is overridden right after finish, so the bottom slide applies only when the
    // activity was opened with the extra set to true.
    if (slideFromBottom) overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_slide_out_from_bottom)
  }
}
