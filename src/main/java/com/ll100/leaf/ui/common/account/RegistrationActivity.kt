/*
 * Drives sign-up by phone number in three steps: the phone is checked with the server, an SMS code
 * is requested, then the form is submitted with that code. The SMS step chains checkPhone into
 * sendSmsConfirmRequest, and on success starts a countdown on the SMS button. The shared
 * registration field carries the phone-check result into both later steps, so the form cannot be
 * submitted before a check succeeds. When the server demands a captcha, a dialog shows its image,
 * stores the key and the typed code, and clicks the SMS button again to retry with them.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.DialogInterface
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
import com.ll100.leaf.client.RegistrationPhoneRequest
import com.ll100.leaf.client.RegistrationRequest
import com.ll100.leaf.client.SmsConfirmationSentRequest
import com.ll100.leaf.common.LinkOpener
import com.ll100.leaf.model.PhoneVerification
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import kotterknife.bindView
import java.util.concurrent.TimeUnit

@Version(R.layout.activity_register)
class RegistrationActivity : AccountActivity() {
  val nameEditText by bindView<EditText>(R.id.user_register_name)
  val passwordEditText by bindView<EditText>(R.id.user_register_password)
  val confirmPasswordEditText by bindView<EditText>(R.id.user_register_confirm_password)
  val agreementTextView by bindView<TextView>(R.id.user_register_user_agreement)
  val privacyTextView by bindView<TextView>(R.id.user_register_privacy)

  val phoneEditText by bindView<EditText>(R.id.user_register_phone)
  val registrationSmsButton by bindView<Button>(R.id.user_register_sms_button)
  val registrationSubmitButton by bindView<Button>(R.id.user_register_submit_button)
  val registrationSmsEditText by bindView<EditText>(R.id.user_register_sms_edit_text)

  /**
   * Set by checkPhone from the server's verification and null until a check succeeds;
   * submitRegistration refuses to run while it is null, and its unconfirmedPhone lets a repeat SMS
   * request for the same number skip the check.
   */
  private var registration: PhoneVerification? = null

  /**
   * Captcha key from the captcha-required error headers and the code the user typed; both go with
   * the next SMS request, and the key is cleared on every SMS failure before a new captcha may set
   * it again.
   */
  private var captchaKey: String? = null
  private var captchaCode: String? = null

  override fun onSessionReady(savedInstanceState: Bundle?) {
    setToolbarTitle("快速注册")

    agreementTextView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        LinkOpener.openUrl(this@RegistrationActivity, "https://app.example/agreement")
      }
    })

    privacyTextView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        LinkOpener.openUrl(this@RegistrationActivity, "https://app.example/privacy")
      }
    })

    // The captcha dialog also clicks this button from code, which retries the SMS request with the
    // entered captcha.
    registrationSmsButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        requestSmsCode()
      }
    })

    registrationSubmitButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        submitRegistration()
      }
    })
  }

  private fun requestSmsCode() {
    // Disables the button first so another tap cannot start a second request while this one runs;
    // the error handler and the countdown's completion both re-enable it.
    showSmsSending()
    // The phone check must come first because the SMS request reads registration's
    // smsConfirmation; flatMap only requests the SMS after the check emits.
    checkPhone().flatMap(object : Function<Any, Observable<String>> {
      override fun apply(any: Any): Observable<String> {
        return sendSmsConfirmRequest()
      }
    }).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<String> {
      override fun accept(perishableToken: String) {
        startSmsCountdown()
      }
    }, object : Consumer<Throwable> {
      override fun accept(throwable: Throwable) {
        // Cleared before handling so an old key is not reused; if the error asks for a captcha,
        // showCaptchaDialog stores the new key right after this.
        captchaKey = null
        enableSmsButton()
        if (!tryHandleKnownError(throwable)) {
          alertError(throwable)
        }
      }
    })
  }

  private fun submitRegistration() {
    // A non-null registration means a phone check has succeeded on this screen.
    if (registration == null) {
      showAlert("请先使用验证码进行验证!")
      return
    }

    showProgress("正在注册...")

    val phone: String = phoneEditText.text.toString()
    val name: String = nameEditText.text.toString()
    val password: String = passwordEditText.text.toString()
    val passwordConfirmation: String = confirmPasswordEditText.text.toString()
    val smsAnswer: String = registrationSmsEditText.text.toString()

    val request: RegistrationRequest = RegistrationRequest()
    val multipart = request.buildMultipartBuilder()
    multipart.withUnconfirmedPhone(phone)
            .withPassword(password)
            .withPasswordConfirmation(passwordConfirmation)
            .withUsername(name)
            .withSmsConfirmationAnswer(smsAnswer)

    executeRequest(request).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<String> {
              override fun accept(s: String) {
                finish()
              }
            }, object : Consumer<Throwable> {
              override fun accept(throwable: Throwable) {
                alertError(throwable)
              }
            })
  }

  // Skips the phone check when this phone number was already verified
  private fun checkPhone(): Observable<Any> {
    val phone: String = phoneEditText.text.toString()

    // While registration is still null the left side is null, which never equals the typed string,
    // so the first request for any number always goes to the server.
    if (registration?.unconfirmedPhone == phone) {
      return Observable.just(0)
    }

    val request = RegistrationPhoneRequest()
    val multipart = request.buildMultipartBuilder()
    multipart.withUnconfirmedPhone(phone)

    // The mapping stores the server's PhoneVerification in registration as a side effect;
    // requestSmsCode ignores the emitted value itself.
    return executeRequest(request).map(object : Function<PhoneVerification, Any> {
      override fun apply(any: PhoneVerification) {
        registration = any
      }
    })
  }

  private fun sendSmsConfirmRequest(): Observable<String> {
    val request = SmsConfirmationSentRequest()
    val multipart = request.buildMultipartBuilder()
    multipart.withCaptcha(captchaKey, captchaCode)
            .withSmsConfirmation(registration!!.smsConfirmation!!)

    return executeRequest(request)
  }

  // Shows the seconds left before the SMS code can be sent again
  private fun startSmsCountdown() {
    // interval emits 0, 1, 2 and so on, one per second; takeUntil passes each tick through and
    // completes after the first tick above 60, and that completion re-enables the button.
    Observable.interval(1, TimeUnit.SECONDS).takeUntil(SecondsPredicate).observeOn(AndroidSchedulers.mainThread()).doOnComplete(object : Action {
      override fun run() {
        enableSmsButton()
      }
    }).subscribe(object : Consumer<Long> {
      override fun accept(second: Long) {
        // Tick 0 shows 60, tick 10 shows 50.
        registrationSmsButton.setText("重新发送(" + (60 - second) + ")")
      }
    }, IgnoreErrorConsumer)
  }

  fun showSmsSending() {
    registrationSmsButton.isEnabled = false
    registrationSmsButton.setText("发送中...")
  }

  private fun enableSmsButton() {
    registrationSmsButton.isEnabled = true
    registrationSmsButton.setText("验证")
  }

  private fun tryHandleKnownError(throwable: Throwable): Boolean {
    // A captcha-required error opens the dialog instead of a generic alert; its headers carry the
    // captcha key and image URL.
    if (throwable is ClientCaptchaRequiredException) {
      showCaptchaDialog(throwable.headers)
      return true
    }
    // Unauthorized errors are alerted here and reported as handled, so the caller does not alert
    // them again.
    if (throwable is ClientUnauthorizedException) {
      alertError(throwable)
      return true
    }
    return false
  }

  private fun showCaptchaDialog(data: Map<String,String>) {
    captchaKey = data.get("captcha-key");
    var captchaImageUrl = data.get("captcha-image-url")
    enableSmsButton()

    val builder = AlertDialog.Builder(this);
    val view = this.layoutInflater.inflate(R.layout.dialog_captcha, null);

    builder.setTitle("填写验证码");
    builder.setView(view);
    builder.setNegativeButton("取消", object : DialogInterface.OnClickListener {
      override fun onClick(p0: DialogInterface?, p1: Int) {
        dismissDialog()
      }
    });
    builder.setPositiveButton("确认", object : DialogInterface.OnClickListener {
      override fun onClick(p0: DialogInterface?, p1: Int) {
        val editText = view.findViewById<EditText>(R.id.captcha_edit_text)
        // Confirm stores the typed code and reruns requestSmsCode through the button's listener;
        // if the number is unchanged the phone check is skipped and the SMS request carries
        // captchaKey and captchaCode.
        captchaCode = editText.text.toString()
        dismissDialog()
        registrationSmsButton.callOnClick()
      }
    });

    val imageView = view.findViewById<ImageView>(R.id.captcha_imagecodes_image)
    // Glide loads the captcha image from the header URL into the dialog's image view.
    Glide.with(this).load(captchaImageUrl).into(imageView);

    showBuilderDialog(builder)
  }

  /**
   * Serves as the countdown's error handler, so any failure there is dropped without a message.
   */
  private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
  }

  /**
   * Ends the countdown once the tick count passes 60.
   */
  private object SecondsPredicate : Predicate<Long> {
    override fun test(second: Long): Boolean {
      return second > 60
    }
  }
}
