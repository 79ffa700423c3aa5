/*
 * Drives phone binding through three requests in order: BindPhonesRequest registers the phone and
 * yields a verification, SmsConfirmationSentRequest sends the code for it, and BindPhoneRequest
 * confirms with the typed code. The verification and captcha values persist between taps. A
 * captcha error opens a dialog whose confirm retaps the SMS button.
 */
package com.ll100.leaf.ui.common.account

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.BindPhoneRequest
import com.ll100.leaf.client.BindPhonesRequest
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.SmsConfirmationSentRequest
import com.ll100.leaf.model.PhoneVerification
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.util.concurrent.TimeUnit

/**
 * Binds a phone to the account: the phone is registered, an SMS code is sent to it and the code
 * confirms the binding. Finishes with RESULT_OK once bound.
 */
@Version(R.layout.activity_bind_phone)
class BindPhoneActivity : AccountActivity() {
  val phoneEditText: EditText by bindView(R.id.bind_phone_phone)
  val smsEditText: EditText by bindView(R.id.bind_phone_sms_edittext)
  val smsButton: Button by bindView(R.id.bind_phone_sms_button)
  val submitButton: Button by bindView(R.id.bind_phone_submit_button)

  /**
   * Set by a successful registration and required before submitting; it also lets a repeat send to
   * the same phone skip registration.
   */
  private var verification: PhoneVerification? = null
  /**
   * Taken from the captcha error headers and cleared on any send failure.
   */
  private var captchaKey: String? = null
  private var captchaCode: String? = null

  override fun onSessionReady(savedInstanceState: Bundle?) {
    setToolbarTitle("绑定手机")
    smsButton.setOnClickListener { requestSmsCode() }
    submitButton.setOnClickListener { submitPhone() }
  }

  private fun requestSmsCode() {
    val phone = phoneEditText.text.toString()
    smsButton.isEnabled = false
    smsButton.text = "发送中..."
    // Reuses the stored verification only when its unconfirmed phone equals the typed one; a
    // changed number registers again and replaces it.
    val prepared = if (verification?.unconfirmedPhone == phone) Observable.just(verification!!) else
      executeRequest(BindPhonesRequest().apply { buildMultipartBuilder().expandEndpoint(phone) }).doOnNext { verification = it }
    prepared.flatMap {
      executeRequest(SmsConfirmationSentRequest().apply {
        buildMultipartBuilder().withCaptcha(captchaKey, captchaCode).withSmsConfirmation(it.smsConfirmation!!)
      })
    }.observeOn(AndroidSchedulers.mainThread()).subscribe({ startCountdown() }, { error ->
      captchaKey = null
      enableSmsButton()
      if (error is ClientCaptchaRequiredException) showCaptchaDialog(error.headers) else alertError(error)
    })
  }

  private fun startCountdown() {
    // The first tick comes after one second with value 0 and shows 60; the tick with value 61 is
    // the last, and doOnTerminate then restores the button.
    Observable.interval(1, TimeUnit.SECONDS)
        .takeUntil { it > 60 }
        .observeOn(AndroidSchedulers.mainThread())
        .doOnTerminate { enableSmsButton() }
        .subscribe({ smsButton.text = "重新发送(" + (60 - it) + ")" }, {})
  }

  private fun enableSmsButton() {
    smsButton.isEnabled = true
    smsButton.text = "获取验证码"
  }

  private fun submitPhone() {
    // Without a verification there is nothing to confirm, so the user is asked to get a code
    // first.
    if (verification == null) {
      showAlert("请先获取手机验证码!")
      return
    }
    showProgress("正在绑定手机...")
    executeRequest(BindPhoneRequest().apply {
      buildMultipartBuilder().setBindPhone(verification!!).expandEndpoint(smsEditText.text.toString())
    }).observeOn(AndroidSchedulers.mainThread()).subscribe({
      dismissDialog()
      // The returned account replaces the stored one before RESULT_OK is set and the screen
      // closes.
      userStore.updateAccount(it.account)
      setResult(Activity.RESULT_OK)
      finish()
    }, { alertError(it) })
  }

  private fun showCaptchaDialog(payload: Map<String, String>) {
    captchaKey = payload["captcha-key"]
    val view = layoutInflater.inflate(R.layout.dialog_captcha, null)
    Glide.with(this).load(payload["captcha-image-url"]).into(view.findViewById<ImageView>(R.id.captcha_imagecodes_image))
    val builder = AlertDialog.Builder(this)
    builder.setTitle("填写验证码")
    builder.setView(view)
    builder.setNegativeButton("取消") { _, _ -> dismissDialog() }
    builder.setPositiveButton("确认") { _, _ ->
      captchaCode = view.findViewById<EditText>(R.id.captcha_edit_text).text.toString()
      dismissDialog()
      smsButton.callOnClick()
    }
    showBuilderDialog(builder)
  }
}
