/*
 * Redeems a serial typed by the user. A tap sends it to the server; on success a dialog names the
 * product and the returned account is stored, while a failure only reveals the error text.
 * Confirming the dialog sets a result and finishes the hosting activity.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.RedemptionCreateRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.annotation.Version
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@Version(R.layout.fragment_vip_card_exchange)
class RedemptionSerialFragment : BaseFragment() {
  private val redemptionSerialEditText: EditText by bindView(R.id.redemptions_serial_edit_text)

  private val redemptionSerialButton: Button by bindView(R.id.redemptions_serial_button)

  private val redemptionSerialErrorText: TextView by bindView(R.id.redemptions_serial_error_text)

  private lateinit var memberRedemptionDialog: MemberRedemptionDialog

  override fun onViewReady() {
    redemptionSerialButton.setOnClickListener {
      userBaseActivity.hideKeyboard()

      val serial = redemptionSerialEditText.text.toString()
      // Disabled for the request's duration and re-enabled by doAfterTerminate on success or
      // error, blocking repeat submissions.
      redemptionSerialButton.isEnabled = false
      userBaseActivity.executeRequest(RedemptionCreateRequest().buildMultipartBuilder().expandEndpoint(serial))
          .observeOn(AndroidSchedulers.mainThread())
          .doAfterTerminate { redemptionSerialButton.isEnabled = true }
          .subscribe(
              {response ->
                redemptionSerialErrorText.visibility = View.GONE
                showRedemptionDialog(response.product.name, response.account)
              },
              { throwable ->
                redemptionSerialErrorText.visibility = View.VISIBLE
              }
          )
    }
  }

  /**
   * Order matters: show() runs the dialog's onCreate, which must happen before its button and name
   * text are touched.
   */
  fun showRedemptionDialog(productName: String, account: Account) {
    memberRedemptionDialog = MemberRedemptionDialog(this.activity)
    memberRedemptionDialog.setCancelable(true)
    memberRedemptionDialog.show()

    memberRedemptionDialog.memberRedemptionDialogButton.setOnClickListener { view ->
      val result = Intent()
      // Returns StudentMeFragment.resultCode to the caller with an empty intent, then closes the
      // activity and the dialog.
      userBaseActivity.setResult(StudentMeFragment.resultCode, result)
      userBaseActivity.finish()
      memberRedemptionDialog.dismiss()
    }

    // Stored as soon as the dialog appears, whether or not the user confirms.
    userBaseActivity.userStore.updateAccount(account)

    memberRedemptionDialog.setProductName(productName)
  }
}
