/*
 * Base for screens that prepares the window, layout and an optional toolbar in onCreate, then
 * hands session-dependent setup to onSessionReady through mainApplication.execute. Every dialog
 * goes through showDialog, which keeps one current dialog in the dialog field and cancels the
 * previous one before showing the next. The confirm and alert helpers wrap AlertDialog buttons in
 * Observables that emit the clicked button and complete. Error alerts send unauthorized errors to
 * a local logout and a fresh SessionActivity, and logout revokes the token before clearing local
 * state and finishing.
 */
package com.ll100.leaf.ui.common

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import com.ll100.annotation.VersionResolver
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.RevokeTokenRequest
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.core.AppCache
import com.ll100.leaf.core.LeafConfig
import com.ll100.leaf.ui.common.account.AccountInvalidException
import com.ll100.leaf.ui.common.account.SessionActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.Observable

import kotterknife.bindOptionalView
import org.jetbrains.anko.intentFor
import timber.log.Timber

import java.io.IOException

abstract class BaseActivity : BaseActivity2() {

    /**
     * The one dialog this activity tracks; showDialog replaces it and onDestroy dismisses it if it
     * is still showing.
     */
    protected var dialog: Dialog? = null
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
     * the first press always show the toast.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Both views are optional, so layouts without them give null; the toolbar and menu setters
     * below use !! and need layouts that contain these ids.
     */
    val menuButton: TextView? by bindOptionalView(R.id.toolbar_menu)

    val toolbar: Toolbar? by bindOptionalView(R.id.toolbar)

    /**
     * configureWindow runs before super.onCreate so the orientation request and window flags are
     * set first; initLayout sets the content view before setupToolbar looks up the toolbar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        configureWindow()
        super.onCreate(savedInstanceState)
        initLayout()
        setupToolbar()

        // An AccountInvalidException from onSessionReady goes to handleError, which shows the
        // error and then logs out; other exceptions are not caught here.
        mainApplication.execute(Runnable {
            try {
                onSessionReady(savedInstanceState)
            } catch (e: AccountInvalidException) {
                handleError(e)
            }
        })
    }

    // A second press within two seconds sends the user to the home screen
    fun handleBackPress() {
        val now = System.currentTimeMillis()
        // Example: toast shown at 10000 ms; a press at 11500 gives 1500, not over 2000, so home
        // opens; a press at 12500 gives 2500, so the toast shows again and the time resets.
        if (now - lastBackPressTime > 2000) {
            val toast = Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT)
            toast.show()
            lastBackPressTime = now
        } else {
            // Opens the launcher home screen; this activity is not finished here.
            startActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        }
    }

    protected open fun configureWindow() {
        // Portrait is requested on every API level except 26.
        if (android.os.Build.VERSION.SDK_INT != 26) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    protected fun setupToolbar() {
        if (toolbar == null) { return }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // The navigation icon takes the same path as the system back button.
        toolbar!!.setNavigationOnClickListener { onBackPressed() }
    }

    protected open fun initLayout() {
        // findVersion gives a layout id or null; with null no content view is set here.
        val layout = VersionResolver.findVersion(this)
        layout?.let { setContentView(it) }
    }

    protected open fun onSessionReady(savedInstanceState: Bundle?) {

    }

    fun showDialog(newDialog: Dialog) {
        // isDestroyed is only called on API 17 and above, where it exists; finishing or destroyed
        // activities get no dialog.
        if (isFinishing) return
        if (android.os.Build.VERSION.SDK_INT >= 17 && isDestroyed) return
        // The old dialog is cancelled before the new one is shown and stored, so only one tracked
        // dialog is open.
        runOnUiThread {
            dismissDialog()

            newDialog.show()
            dialog = newDialog
        }
    }

    /**
     * The builder is created on the UI thread; runOnUiThread runs at once when already on it, so
     * showDialog continues in the same pass.
     */
    fun showBuilderDialog(builder: AlertDialog.Builder) {
        runOnUiThread {
            val newDialog = builder.create()
            showDialog(newDialog)
        }
    }

    fun dismissDialog() {
        if (isFinishing) return
        if (android.os.Build.VERSION.SDK_INT >= 17 && isDestroyed) return
        if (dialog == null) return
        if (!dialog!!.isShowing) return

        // The dialog cancelled is the one showing now, not one shown before the UI thread gets here.
        val shown = dialog!!
        runOnUiThread { shown.cancel() }
    }

    /**
     * Nothing is shown until subscription, and each subscription shows a new dialog. The positive
     * button emits its id and completes; the negative one completes with no item. Not cancelable,
     * so only the buttons end it.
     */
    fun confirmDialog(title: String, message: String, action: String, cancel: String): Observable<Int> {
        return Observable.create({ subscriber ->
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setNegativeButton(cancel){ _, _ ->
                subscriber.onComplete()
            }
            builder.setPositiveButton(action) { _, which ->
                subscriber.onNext(which)
                subscriber.onComplete()
            }
            showBuilderDialog(builder)
        })
    }

    /**
     * The progress dialog cannot be cancelled by the user; it stays until dismissDialog or another
     * showDialog replaces it.
     */
    fun showProgress(message: String) {
        runOnUiThread {
            val progressDialog = ProgressDialog(this)
            progressDialog.setCancelable(false)
            progressDialog.setMessage(message)
            showDialog(progressDialog)
        }
    }

    fun showAlert(message: String) {
        showAlertObservable(message).subscribe()
    }

    fun showAlertObservable(message: String): Observable<Int> {
        return Observable.create({ subscriber ->
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setMessage(message)
            builder.setPositiveButton("确定") { _, which ->
                subscriber.onNext(which)
                subscriber.onComplete()
            }

            this@BaseActivity.showBuilderDialog(builder)
        })
    }

    fun showAlertThenFinish(message: String) {
        // finish runs after OK is pressed; the empty error consumer swallows any error.
        showAlertObservable(message).subscribe(Consumer { finish() }, Consumer {})
    }

    fun alertError(error: Throwable) {
        errorAlertObservable(error).subscribe(Consumer {}, Consumer {})
    }

    fun errorAlertObservable(error: Throwable): Observable<Int> {
        Timber.e(error, "alertErrorWithCallback")
        // An unauthorized error shows its message, and after OK logs out locally and starts
        // SessionActivity with NEW_TASK and CLEAR_TASK, clearing the back stack. The returned
        // Observable is empty, so the caller's item handler, such as finish in
        // alertErrorThenFinish, never runs for this case.
        if (error is ClientUnauthorizedException) {
            showAlertObservable(error.message!!)
                    .subscribe(Consumer {
                        userStore.logout()

                        val intent = intentFor<SessionActivity>()
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    })
            return Observable.empty<Int>()
        }
        // Other errors emit the button id once OK is pressed.
        return showAlertObservable(getErrorMessage(error))
    }

    fun alertErrorThenFinish(error: Throwable) {
        errorAlertObservable(error).subscribe(Consumer { finish() }, Consumer {})
    }

    fun getErrorMessage(error: Throwable): String {
        if (error is IOException) {
            return "网络链接失败, 请稍后重试"
        }
        // A null message falls back to a text built from the exception's toString.
        return error.message  ?: "未知错误 $error"
    }

    fun hideKeyboard() {
        val systemService = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (systemService.isActive) {
            // The decor view's window token is used, so the keyboard is hidden whichever view has
            // focus.
            val view = window.decorView
            systemService.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    protected fun setToolbarTitle(title: String) {
        toolbar!!.title = title
    }

    protected fun setMenuButton(menuTitle: String, onClickListener: View.OnClickListener) {
        menuButton!!.visibility = View.VISIBLE
        menuButton!!.text = menuTitle
        menuButton!!.setOnClickListener(onClickListener)
    }

    protected fun setMenuTitle(menuTitle: String) {
        menuButton!!.visibility = View.VISIBLE
        menuButton!!.text = menuTitle
    }

    /**
     * These read through mainApplication on every access; nothing is cached here.
     */
    val session: TokenHolder
        get() = this.mainApplication.getSession()

    val userStore: AppCache
        get() = mainApplication.getUserStore()

    val settings: LeafConfig
        get() = mainApplication.getSettings()

    override fun onDestroy() {
        // A dialog still showing is closed together with the activity, before the base class's
        // onDestroy.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        super.onDestroy()
    }

    fun logout() {
        showProgress("正在退出")

        val request = RevokeTokenRequest()
        request.setTokenHolder(userStore.tokenHolder)
                .buildMultipartBuilder()

        // Results are observed on the main thread so the dialog and startActivity calls run there.
        // doAfterTerminate runs on success or error, so local logout and navigation happen even if
        // revocation fails; both subscribe callbacks are empty, so failures are not reported.
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(Action {
                    this@BaseActivity.userStore.logout()

                    dismissDialog()
                    // After revocation, local logout runs first, then the progress dialog is
                    // dismissed. SessionActivity is opened unless the settings skip the login
                    // screen, and this activity always finishes.
                    if (!settings.isNavigationDisabled()) {
                        val intent = intentFor<SessionActivity>()
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                    }
                    finish()

                    finish()
                })
                .subscribe({}, {  })
    }

    fun handleError(exception: Exception) {
        // logout runs only after OK is pressed; for ClientUnauthorizedException the Observable is
        // empty, so this logout never runs and that branch's own SessionActivity restart applies.
        errorAlertObservable(exception).subscribe(Consumer { logout() })
    }

}
