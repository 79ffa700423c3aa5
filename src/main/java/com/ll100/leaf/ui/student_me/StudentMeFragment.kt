/*
 * The student's "me" tab. It binds the account to the header and the membership row, and it routes
 * taps to the profile, settings, notices and charge screens. Screens that may change the account
 * are started for a result. When they return, onActivityResult fetches the account again, stores
 * it and binds it once more.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * The student's "me" tab: the account, and rows to the profile, settings, notices and membership.
 */
@Version(R.layout.fragment_student_me)
class StudentMeFragment : BaseFragment() {
  companion object {
    /**
     * Request codes that onActivityResult compares against to decide whether to fetch the account
     * again.
     */
    const val REQUEST_ACCOUNT_SETTING = 101
    const val REQUEST_IMAGE_UPLOAD = 102
    const val REQUEST_HOMEWORK_DETAIL = 103
    /**
     * Plain vals, not const; resultCode, 107, is the request code used by both charge screens.
     */
    val requestNoticeDetail = 106
    val resultCode = 107

    fun getNoticeCode() = requestNoticeDetail
  }

  val nameTextView: TextView by bindView(R.id.student_me_name)
  val userIdTextView: TextView by bindView(R.id.student_me_user_id)
  val clazzTextView: TextView by bindView(R.id.student_me_clazz)
  val profileLayout: View by bindView(R.id.student_me_profile)
  val settingLayout: View by bindView(R.id.student_me_setting)
  val noticesLayout: View by bindView(R.id.student_me_notices)
  val noticesCountTextView: TextView by bindView(R.id.student_me_notices_count)
  val memberLayout: View by bindView(R.id.student_me_member)
  val memberTextView: TextView by bindView(R.id.student_me_member_text)
  val chargeButton: Button by bindView(R.id.student_me_member_charge)

  override fun onViewReady() {
    // bindAccount dereferences studentExtra with !!, so the user must be a student account.
    bindAccount(user)

    profileLayout.setOnClickListener {
      startActivityForResult(intentFor<ProfileActivity>(), REQUEST_ACCOUNT_SETTING)
    }
    settingLayout.setOnClickListener {
      startActivity(intentFor<SettingActivity>())
    }
    noticesLayout.setOnClickListener {
      startActivityForResult(intentFor<NoticesListActivity>(), requestNoticeDetail)
    }
    memberLayout.setOnClickListener {
      // Without a running membership the row leads to the charge screen, else to the membership details.
      val extra = user.studentExtra!!
      if (extra.isNeverMemberSubscribed() || extra.isMemberExpired()) openCharge() else startActivity(intentFor<MemberInfoActivity>())
    }
    chargeButton.setOnClickListener { openCharge() }
  }

  override fun onShow() {
    // Binds the account again each time the tab is shown.
    bindAccount(user)
  }

  private fun openCharge() {
    // School subscriptions go to the school's web charge page and all others to the tab charge
    // screen; both return under request code 107.
    if (user.isSchoolSubscription) {
      startActivityForResult(intentFor<SchoolMemberChargeActivity>(), resultCode)
    } else {
      startActivityForResult(intentFor<MemberChargeTabActivity>(), resultCode)
    }
  }

  private fun bindAccount(account: Account) {
    val extra = account.studentExtra!!
    nameTextView.text = account.displayName
    userIdTextView.text = "ID: ${account.user.usercode}"
    clazzTextView.text = extra.primaryClazz?.fullname ?: "未加入班级"
    // Zero unread notices leaves the count blank; three unread shows "3 条未读".
    noticesCountTextView.text = if (extra.unreadedNoticesCount > 0) "${extra.unreadedNoticesCount} 条未读" else ""
    // Order matters: memberExpiredOn is dereferenced only when the student has subscribed before
    // and the membership has not expired, so it must be set in that case.
    memberTextView.text = when {
      extra.isNeverMemberSubscribed() -> "未开通会员"
      extra.isMemberExpired() -> "会员已到期"
      else -> "${DisplayFormat.formatDate(extra.memberExpiredOn!!, DisplayFormat.datePattern)} 到期"
    }
  }

  /**
   * Coming back from the profile, the notices or a charge, the account is fetched again; storing it tells
   * the main screen's badges too.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The resultCode parameter shadows the companion value, so the companion value is named in
    // full here.
    if (requestCode == REQUEST_ACCOUNT_SETTING || requestCode == requestNoticeDetail || requestCode == StudentMeFragment.resultCode) {
      // The account is fetched whatever result code came back, including when the user backed out
      // without changes.
      userBaseActivity.executeRequest(AccountRequest().apply { buildMultipartBuilder() })
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ account ->
            userBaseActivity.userStore.updateAccount(account)
            bindAccount(account)
          }, { error -> userBaseActivity.alertError(error) })
    }
  }
}
