/*
 * Runs a forgot-password flow in two steps. First it requests an SMS code for the typed phone
 * number, and then it submits that code to get a reset token. Requesting a code first looks up a
 * PhoneConfirmation for the phone, keeps it in user, and then sends the SMS. On success a
 * countdown runs and re-enables the button when it ends. If the server asks for a captcha, a
 * dialog stores the key and the typed code, then clicks the SMS button again to retry.
 */
package com.ll100.leaf.ui.common.account

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.ForgetPasswordCreateRequest
import com.ll100.leaf.client.ForgetPasswordUpdateRequest
import com.ll100.leaf.client.SmsConfirmationSentRequest
import com.ll100.leaf.model.PhoneConfirmation
import com.ll100.leaf.ui.common.BaseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.startActivity

import java.util.concurrent.TimeUnit

@Version(value = R.layout.activity_forget_password)
class ForgetPasswordActivity : BaseActivity() {
    val phoneEditText by bindView<EditText>(R.id.user_forget_password_phone)
    val resetPasswordSmsButton by bindView<Button>(R.id.user_forget_password_sms_button)
    val resetPasswordSmsEditText by bindView<EditText>(R.id.user_forget_password_sms_edittext)
    val resetPasswordSubmitButton by bindView<Button>(R.id.user_forget_password_submit_button)

    /**
     * Reused while the typed phone equals its unconfirmedPhone, so resending to the same number
     * skips the lookup request.
     */
    private var user: PhoneConfirmation? = null
    /**
     * Filled from the captcha error headers and cleared on any failed SMS request, while
     * captchaCode keeps its last value.
     */
    private var captchaKey: String? = null
    private var captchaCode: String? = null
    private lateinit var phone: String

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("")

        resetPasswordSmsButton.setOnClickListener { this@ForgetPasswordActivity.requestSmsCode() }
        resetPasswordSubmitButton.setOnClickListener { this@ForgetPasswordActivity.submitNewPassword() }
    }

    /**
     * The button stays disabled until either the countdown finishes or the request fails.
     */
    private fun requestSmsCode() {
        disableSmsButton()
        fetchUserForPhone().flatMap {
            verifySmsCode()
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            startCountdown()
        }, Consumer {
            // Dropping the key means a retry after a failure is sent without a captcha until the
            // server asks for one again.
            captchaKey = null
            enableSmsButton()
            if (!handleKnownError(it)) {
                alertError(it)
            }
        })
    }

    fun disableSmsButton() {
        resetPasswordSmsButton.isEnabled = false
        resetPasswordSmsButton.text = ""
    }

    fun enableSmsButton() {
        resetPasswordSmsButton.isEnabled = true
        resetPasswordSmsButton.text = ""
    }

    private fun startCountdown() {
        // Ticks once a second and stops after 60 seconds
        Observable.interval(1, TimeUnit.SECONDS)
                .takeUntil { it > 60 }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { enableSmsButton() }
                .subscribe( Consumer {
                    // interval emits 0, 1, 2 and so on, so the first label reads 60 and each later
                    // tick lowers it by one.
                    resetPasswordSmsButton.text = "${60 - it})"
                }, Consumer {  })
    }

    private fun fetchUserForPhone(): Observable<Unit> {
        phone = phoneEditText.text.toString()

        // If user was fetched for phone X and the field now holds Y, a new lookup runs and
        // replaces user.
        if (user?.unconfirmedPhone == phone) {
            return Observable.just(Unit)
        }

        return executeRequest(ForgetPasswordCreateRequest().apply {
            buildMultipartBuilder().expandEndpoint(phone)
        }).map {
            // The map stores the result and yields Unit, which lets the flatMap in requestSmsCode
            // go on to send the SMS.
            user = it
        }
    }

    private fun verifySmsCode(): Observable<String> {
        return executeRequest(SmsConfirmationSentRequest().apply {
            // Needs user and its smsConfirmation to be non-null, which relies on fetchUserForPhone
            // running first in the same chain.
            buildMultipartBuilder().withCaptcha(captchaKey, captchaCode).withSmsConfirmation(user!!.smsConfirmation!!)
        })
    }

    private fun submitNewPassword() {
        // user is only set by a successful lookup in requestSmsCode, so submitting before that
        // shows an alert instead.
        if (user == null) {
            showAlert("")
            return
        }

        showProgress("正在请求修改密码...")
        resetPasswordSubmitButton.isEnabled = false
        executeRequest(ForgetPasswordUpdateRequest().apply {
            // The typed SMS code goes into the endpoint, together with the cached confirmation in
            // the body.
            buildMultipartBuilder().forgetPassword(user!!)
                .expandEndpoint(resetPasswordSmsEditText.text.toString())
        }).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
            resetPasswordSubmitButton.isEnabled = true
        }.subscribe(Consumer {
            dismissDialog()
            // After the reset screen is opened with the token, finish removes this screen so Back
            // does not return to it.
            startActivity<ResetPasswordActivity>("resetPassword" to it.resetPassword!!)
            finish()
        }, Consumer {
            alertError(it)
        })
    }

    /**
     * Returns true when the error was already shown here, so requestSmsCode skips its generic
     * alert.
     */
    private fun handleKnownError(it: Throwable): Boolean {
        if (it is ClientCaptchaRequiredException) {
            showCaptchaDialog(it.headers)
            return true
        } else if (it is ClientUnauthorizedException) {
            alertError(it)
            return true
        } else {
            return false
        }
    }

    private fun showCaptchaDialog(errors: Map<String, String>) {
        // The captcha exception carries the key and the image URL in its header map.
        captchaKey = errors["captcha-key"]
        var imageUrl = errors["captcha-image-url"]
        enableSmsButton()

        val builder = AlertDialog.Builder(this)
        @SuppressLint("InflateParams")
        val view = layoutInflater.inflate(R.layout.dialog_captcha, null)

        builder.apply {
            setTitle("")
            setView(view)
            setNegativeButton("") { dialog, which ->  dismissDialog() }
            setPositiveButton("") { dialog, which ->  
                captchaCode = view.findViewById<EditText>(R.id.captcha_edit_text).text.toString()
                dismissDialog()
                // Clicking again reruns requestSmsCode with captchaKey and captchaCode set, and
                // the phone lookup is skipped if the number is unchanged.
                resetPasswordSmsButton.callOnClick()
            }
        }
        var image = view.findViewById<ImageView>(R.id.captcha_imagecodes_image)
        Glide.with(this).load(imageUrl).into(image)
        showBuilderDialog(builder)
    }
}
