/*
 * Lets a user set a new password: the starting Intent must carry a serialized TokenHolder under
 * "resetPassword", which is sent together with the two typed passwords in one request. Success
 * closes the screen and failure shows an alert.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ResetPasswordRequest
import com.ll100.leaf.model.TokenHolder
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

@Version(R.layout.activity_reset_password)
class ResetPasswordActivity : AccountActivity() {
  val forgetPasswordChangePasswordNew by bindView<EditText>(R.id.user_forget_password_change_password_new)
  val forgetPasswordChangePasswordRepeat by bindView<EditText>(R.id.user_forget_password_change_password_repeat)
  val forgetPasswordChangeSubmitButton by bindView<Button>(R.id.user_forget_password_change_submit_button)

  override fun onSessionReady(savedInstanceState: Bundle?) {
    setToolbarTitle("重置密码")

    forgetPasswordChangeSubmitButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        submitNewPassword()
      }
    })
  }

  private fun submitNewPassword() {
    // Read on each submit; the non-null cast throws if the extra is missing, and it also fails if
    // the extra holds another type.
    val resetPassword: TokenHolder = intent.getSerializableExtra("resetPassword") as TokenHolder
    val password: String = forgetPasswordChangePasswordNew.text.toString()
    val passwordConfirmation: String = forgetPasswordChangePasswordRepeat.text.toString()

    val request: ResetPasswordRequest = ResetPasswordRequest()
    // No local check compares the two passwords before sending; both go as typed.
    request.buildMultipartBuilder().withResetPassword(resetPassword).withPassword(password).withPasswordConfirmation(passwordConfirmation)

    // Results are observed on the main thread because finish and alertError both act on the UI.
    executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<String> {
      override fun accept(s: String) {
        finish()
      }
    }, object : Consumer<Throwable> {
      override fun accept(throwable: Throwable) {
        alertError(throwable)
      }
    })
  }


}
