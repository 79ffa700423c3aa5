/*
 * Unbinds the account's phone through SMS confirmation. Pressing the SMS button runs
 * requestSmsCode, which disables the button, gets the PhoneUnbind token once through
 * ensureAccountToken, and then sends the SMS request with the captcha key and code and the token's
 * smsConfirmation; success starts a countdown. On failure captchaKey is cleared and the button
 * re-enabled, and a captcha-required error opens a dialog whose confirm button stores the typed
 * code and clicks the SMS button again. The submit button sends the entered code through
 * PhoneUnbindConfirm, saves the returned account and leaves. The companion functions only forward
 * to private members or set fields.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.PhoneUnbind
import com.ll100.leaf.client.PhoneUnbindConfirm
import com.ll100.leaf.client.SmsConfirmationSentRequest
import com.ll100.leaf.model.AccountToken
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import kotterknife.bindView
import java.util.concurrent.TimeUnit

@Version(R.layout.activity_user_unbind_phone)
class UnbindPhoneActivity : AccountActivity() {
  val changePhoneSMSButton: Button by bindView(R.id.user_change_phone_sms_button)
  val changePhoneSMSEditText: TextView by bindView(R.id.user_change_phone_sms_edittext)
  val changePhoneSubmitButton: Button by bindView(R.id.user_change_phone_submit_button)
  val changePhoneCurrentTextView: TextView by bindView(R.id.user_change_phone_current_textview)

  /**
   * Fetched once by ensureAccountToken and kept for the life of the activity; requestSmsCaptcha
   * asserts it non-null.
   */
  private var accountToken: AccountToken? = null
  /**
   * Filled from the headers of a captcha-required error and reset to null on every SMS failure.
   */
  private var captchaKey: String? = null
  /**
   * Set from the captcha dialog and never cleared, so later sends reuse the last typed code.
   */
  private var captchaCode: String? = null

  companion object {
    @JvmStatic
    fun sendSmsCode(activity: UnbindPhoneActivity) {
      activity.requestSmsCode()
    }

    @JvmStatic
    fun setAccountToken(activity: UnbindPhoneActivity, accountToken: AccountToken) {
      activity.accountToken = accountToken
    }

    @JvmStatic
    fun setCaptchaKey(activity: UnbindPhoneActivity, captchaKey: String?) {
      activity.captchaKey = captchaKey
    }

    @JvmStatic
    fun handleSmsError(activity: UnbindPhoneActivity, error: Throwable): Boolean {
      return activity.handleRequestError(error)
    }

    @JvmStatic
    fun submitNewPhone(activity: UnbindPhoneActivity) {
      activity.submitPhoneChange()
    }

    @JvmStatic
    fun setCaptchaCode(activity: UnbindPhoneActivity, captchaCode: String) {
      activity.captchaCode = captchaCode
    }

    @JvmStatic
    fun sendSmsConfirmation(activity: UnbindPhoneActivity): Observable<String> {
      return activity.requestSmsCaptcha()
    }

    @JvmStatic
    fun startCountdown(activity: UnbindPhoneActivity) {
      activity.startCountdown()
    }

    @JvmStatic
    fun resetSendButton(activity: UnbindPhoneActivity) {
      activity.enableSendButton()
    }
  }

  override fun onSessionReady(savedInstanceState: Bundle?) {
    setToolbarTitle("解除绑定")
    val mobile = account.phone
    // A null phone shows the input prompt instead of the bound number.
    changePhoneCurrentTextView.text = if (mobile == null) "请输入手机号" else "您已绑定号码: $mobile"
    changePhoneSMSButton.setOnClickListener {
      sendSmsCode(this)
    }
    changePhoneSubmitButton.setOnClickListener {
      submitNewPhone(this)
    }
  }

  private fun requestSmsCode() {
    // The button is disabled before the request so it cannot be tapped again; the end of the
    // countdown or the error path enables it again.
    disableSendButton()
    // flatMap sends the SMS request only after a token is available, whether it was stored earlier
    // or has just been fetched.
    ensureAccountToken()
        .flatMap { sendSmsConfirmation(this) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            {
              startCountdown(this)
            },
            {
              // Clearing first matters: for a captcha error, handleSmsError then sets a new key
              // from the headers, while for any other error the key stays null.
              setCaptchaKey(this, null)
              resetSendButton(this)
              // Captcha and unauthorized errors are handled inside handleRequestError, which
              // returns true; only other errors are alerted here.
              if (!handleSmsError(this, it)) {
                alertError(it)
              }
            }
        )
  }

  private fun submitPhoneChange() {
    val smsConfirmation = changePhoneSMSEditText.text.toString()
    // An empty code is rejected locally with an alert, and no request is made.
    if (smsConfirmation.isEmpty()) {
      showAlert("请输入手机验证码!")
      return
    }
    showProgress("正在更新手机号码...")
    executeRequest(PhoneUnbindConfirm().apply {
      buildMultipartBuilder()
          .expandEndpoint(smsConfirmation)
    })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { accountToken ->
          dismissDialog()
          // The account inside the returned token replaces the stored one before the screen
          // closes.
          userStore.updateAccount(accountToken.account)
          onBackPressed()
        }, Consumer<Throwable> { alertError(it) })
  }

  // Requests the unbind token only once; later calls reuse the stored one
  private fun ensureAccountToken(): Observable<*> {
    if (accountToken != null) {
      // The emitted 0 is ignored; only the emission matters, because it lets flatMap run the SMS
      // request.
      return Observable.just(0)
    }

    return executeRequest(PhoneUnbind().apply { buildMultipartBuilder() })
        .map { setAccountToken(this, it) }
  }

  private fun requestSmsCaptcha(): Observable<String> {
    val request = SmsConfirmationSentRequest()
    // Before any captcha dialog has been shown, both captchaKey and captchaCode are null and are
    // passed as they are.
    request.buildMultipartBuilder()
        .withCaptcha(captchaKey, captchaCode)
        .withSmsConfirmation(accountToken!!.smsConfirmation!!)
    return executeRequest(request)
  }

  private fun startCountdown() {
    // interval emits 0, 1, 2, … each second, so the button shows a count from 60 down until
    // takeUntil ends the stream after tick 60.
    Observable.interval(1, TimeUnit.SECONDS)
        .takeUntil(SecondsAboveSixtyPredicate())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnTerminate {
          // Runs on completion or on error, so the button always comes back with its default
          // label.
          enableSendButton()
        }
        .subscribe({ second ->
          changePhoneSMSButton.text = "重新发送(" + (60 - second) + ")"
        }, IgnoreErrorConsumer())
  }

  private fun disableSendButton() {
    changePhoneSMSButton.isEnabled = false
    changePhoneSMSButton.text = "发送中..."
  }

  private fun enableSendButton() {
    changePhoneSMSButton.isEnabled = true
    changePhoneSMSButton.text = "获取验证码"
  }

  /**
   * Returns true when the error has been dealt with here, so the caller skips its own alert.
   */
  private fun handleRequestError(error: Throwable): Boolean {
    if (error is ClientCaptchaRequiredException) {
      showCaptchaDialog(error.headers)
      return true
    } else if (error is ClientUnauthorizedException) {
      alertError(error)
      return true
    }

    return false
  }

  private fun showCaptchaDialog(payload: Map<String, String>) {
    // Both values come from the error's headers; a missing header gives null.
    val captchaUrl = payload["captcha-image-url"]
    captchaKey = payload["captcha-key"]

    enableSendButton()

    val builder = AlertDialog.Builder(this)
    val captchaDialogView = layoutInflater.inflate(R.layout.dialog_captcha, null)
    builder.setTitle("填写验证码")
    builder.setView(captchaDialogView)
    builder.setNegativeButton("取消") { _, _ -> dismissDialog() }
    builder.setPositiveButton("确认") { _, _ ->
      setCaptchaCode(this, captchaDialogView.findViewById<EditText>(R.id.captcha_edit_text).text.toString())
      dismissDialog()
      // Runs the same click listener again, so requestSmsCode retries with the new code and key
      // and reuses the stored token.
      changePhoneSMSButton.callOnClick()
    }

    // Glide loads the captcha image from the header URL into the dialog before the dialog is
    // shown.
    Glide.with(this).load(captchaUrl).into(captchaDialogView.findViewById<View>(R.id.captcha_imagecodes_image) as ImageView)

    showBuilderDialog(builder)
  }

  private class SecondsAboveSixtyPredicate : Predicate<Long> {
    @Throws(Exception::class)
    override fun test(second: Long): Boolean {
      // Values 0 through 60 pass this predicate as false, so for a 1-second interval the stream
      // ends after about 61 seconds.
      return second > 60
    }
  }

  /**
   * Drops errors from the countdown stream; doOnTerminate still resets the button.
   */
  private class IgnoreErrorConsumer : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
    }
  }

}
