/*
 * Signs a user in, either with username, password and auth code or with a perishable token handed
 * back by the debug screen, then opens the student or teacher main screen. Both login paths
 * exchange credentials for a token, save it, fetch the account, and zip that with the subject
 * list, so navigation happens only when both arrive; any error shows an alert instead. A tap
 * counter on the logo, subscribed in onStart and disposed in onPause, opens the debug screen.
 * Button listeners, the keyboard watcher and an optional custom logo are set up once the session
 * is ready.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.azimolabs.keyboardwatcher.KeyboardWatcher
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AccessTokenRequest
import com.ll100.leaf.client.AccessTokenRequest2
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Token
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.other.CompatibilityChecker
import com.ll100.leaf.ui.common.other.DebugActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import kotterknife.bindView
import java.util.ArrayList
import java.util.concurrent.TimeUnit

@Version(value = R.layout.activity_session)
class SessionActivity : BaseActivity(), KeyboardWatcher.OnKeyboardToggleListener {
  val loginButton: Button by bindView(R.id.session_button_login)
  val forgotPasswordButton: Button by bindView(R.id.session_button_forgot_password)
  val usernameEditText: EditText by bindView(R.id.session_edittext_username)
  val passwordEditText: EditText by bindView(R.id.session_edittext_password)
  val authcodeEditText: EditText by bindView(R.id.session_edittext_authcode)
  val registerButton: Button by bindView(R.id.session_button_register)
  val logoImageView: ImageView by bindView(R.id.session_logo)
  val copyrightText: TextView by bindView(R.id.session_copy_right_text)

  private var subscription: Disposable? = null
  private var keyboardWatcher: KeyboardWatcher? = null

  // The debug screen hands back a perishable token to sign in with
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only the result code is checked, not the request code; a result of 1 expects data carrying
    // the perishableToken extra, since data is force-unwrapped.
    if (resultCode == 1) {
      loginWithToken(data!!.getStringExtra("perishableToken"))
    }
  }

  override fun initLayout() {
    super.initLayout()
    // statusBarColor only takes effect with the bar-background flag set and translucent status
    // cleared, and these window calls exist from Lollipop on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      val window = window
      // clear FLAG_TRANSLUCENT_STATUS flag:
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
      window.statusBarColor = ContextCompat.getColor(this, R.color.white)
    }
  }

  override fun onSessionReady(bundle: Bundle?) {
    // The watcher reports keyboard changes to this activity, whose callbacks do nothing; it is
    // released in onDestroy.
    keyboardWatcher = KeyboardWatcher(this)
    keyboardWatcher!!.setListener(this)
    loginButton.setOnClickListener {
      doPasswordLogin()
    }

    forgotPasswordButton.setOnClickListener {
      val intent = Intent(this, ForgetPasswordActivity::class.java)
      startActivity(intent)
    }

    registerButton.setOnClickListener {
      val intent = Intent(this, RegistrationActivity::class.java)
      startActivity(intent)
    }

    mainApplication.customLogoFile()?.let {
      copyrightText.visibility = View.VISIBLE
      logoImageView.setImageBitmap(BitmapFactory.decodeFile(it.path))
    }
  }

  override fun onStart() {
    super.onStart()
    // The tap trigger is rebuilt on each start because onPause disposes it.
    startDebugTrigger()
  }

  override fun onPause() {
    super.onPause()
    // Disposal stops logo taps from opening the debug screen while the activity is paused; the
    // subscription is expected to have been set by onStart.
    subscription!!.dispose()
  }

  // More than ten taps on the logo within three seconds open the debug screen
  private fun startDebugTrigger() {
    // Buffers are fixed, consecutive three-second windows, so eleven taps split six and five
    // across a window edge do not open the screen. Request code 1 leads back to onActivityResult.
    subscription = RxView.clicks(logoImageView)
      .map(ConstantOneFunction)
      .buffer(3, TimeUnit.SECONDS)
      .filter(LargeListPredicate)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        val intent = Intent(this, DebugActivity::class.java)
        startActivityForResult(intent, 1)
      })
  }

  private fun doPasswordLogin() {
    showProgress("正在登录")
    // Disabled to block duplicate submissions; doFinally re-enables it after either success or
    // error.
    loginButton.isEnabled = false

    // The auth code goes to expandEndpoint rather than being set as a field like login and
    // password.
    val request = AccessTokenRequest().apply {
      buildMultipartBuilder().setLogin(usernameEditText.text.toString()).setPassword(passwordEditText.text.toString()).expandEndpoint(authcodeEditText.text.toString())
    }

    // The token is saved before AccountRequest is built and executed, so the account request
    // follows an existing session; the resulting Account flows into the zip.
    val tokenObservable = executeRequest(request).flatMap { session: Token ->
      userStore.tokenHolder.saveToken(session)
      executeRequest(AccountRequest().apply {
        buildMultipartBuilder()
      })
    }.observeOn(AndroidSchedulers.mainThread())

    // zip emits only once it has both an Account and a subject list; the subjects value is unused
    // beyond that wait. If either source fails, the error consumer shows the alert and navigation
    // does not happen.
    Observable.zip(tokenObservable, loadSubjects(), BiFunction<Account, ArrayList<Subject2>, Unit> { user, subjects ->
      mixpanel.track<Account>("用户登陆", user)
      navigateToMain(user)
    })
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { loginButton.isEnabled = true }
      .subscribe(IgnoreSuccessConsumer, Consumer<Throwable> {
        showAlert(getErrorMessage(it))
      })
  }

  /**
   * Mirrors doPasswordLogin with AccessTokenRequest2 built from the perishable token and a
   * different analytics event; the login button is neither disabled nor re-enabled here.
   */
  private fun loginWithToken(perishableToken: String) {
    showProgress("正在登录")

    val request = AccessTokenRequest2().apply {
      buildMultipartBuilder().expandEndpoint(perishableToken)
    }
    val tokenObservable = executeRequest(request).flatMap { session: Token ->
      userStore.tokenHolder.saveToken(session)
      executeRequest(AccountRequest().apply {
        buildMultipartBuilder()
      })
    }.observeOn(AndroidSchedulers.mainThread())

    Observable.zip(tokenObservable, loadSubjects(), BiFunction<Account, ArrayList<Subject2>, Unit> { user, subjects ->
      mixpanel.track<Account>("用户模拟登陆", user)
      navigateToMain(user)
    })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(IgnoreResultConsumer, Consumer<Throwable> {
        showAlert(getErrorMessage(it))
      })
  }

  /**
   * Moves the default subjects request onto the main thread for the zip in both login paths.
   */
  private fun loadSubjects(): Observable<ArrayList<Subject2>> {
    val request = userStore.subjects.requestDefault()

    return request.observeOn(AndroidSchedulers.mainThread())
  }

  override fun onTouchEvent(event: MotionEvent): Boolean  {
    when(event.action) {
      // Touches not consumed by a child view reach here; a press down hides the keyboard, and the
      // event still goes on to BaseActivity.
      MotionEvent.ACTION_DOWN -> hideKeyboard()
    }

    return super<BaseActivity>.onTouchEvent(event)
  }

  override fun onKeyboardShown(height: Int) {
  }

  override fun onKeyboardClosed() {
  }

  override fun onDestroy() {
    keyboardWatcher!!.destroy()
    super.onDestroy()
  }

  /**
   * Closes the progress dialog and stores the account before choosing a screen: students get
   * StudentMainActivity, all others TeacherMainActivity. When navigation is disabled in settings,
   * no screen starts but this activity still finishes.
   */
  private fun navigateToMain(account: Account) {
    dismissDialog()
    userStore.updateAccount(account)

    if (account.isStudent) {
      if (!settings.isNavigationDisabled()) {
        val intent = Intent(this, StudentMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
    } else {
      if (!settings.isNavigationDisabled()) {
        val intent = Intent(this, TeacherMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
      }
      finish()
    }
  }

  override fun onResume() {
    // The warning is checked on every resume, before the base class resumes.
    if (CompatibilityChecker.isOldAndroid()) {
      CompatibilityChecker.showCompatibilityWarning(this)
    }

    super.onResume()
  }

  override fun onBackPressed() {
    handleBackPress()
  }

  private object IgnoreResultConsumer : Consumer<Any> {
    override fun accept(t: Any) {}
  }

  /**
   * Turns each logo click into 1, so the size of a buffer equals the number of taps in its window.
   */
  private object ConstantOneFunction : Function<Any, Int> {
    override fun apply(it: Any): Int {
      return 1
    }
  }

  private object LargeListPredicate : Predicate<List<Int>> {
    override fun test(integers: List<Int>): Boolean {
      // True for 11 or more taps; exactly 10 is not enough.
      return integers.size > 10
    }
  }

  /**
   * Success values are dropped because navigation already happened inside the zip function.
   */
  private object IgnoreSuccessConsumer : Consumer<Any> {
    override fun accept(t: Any) {}
  }
}
