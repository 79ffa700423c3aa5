/*
 * Drives the app's account screens end to end under Robolectric against a StandInServer that is
 * started fresh for each test. The tests cover the login alerts, token refresh and its failure,
 * login by a scanned code on the debug screen, registration and password reset by SMS, profile
 * editing, binding and unbinding a phone, settings and logout, the update download, deep links and
 * the old-Android warning. The private helpers lay the window out at a fixed size and wait for
 * views, list rows and dialogs. They also type into fields, press dialog buttons and read the SMS
 * codes and captchas the server prints to its output. Tests move from screen to screen with
 * AppDriver.follow, and returnTo delivers activity results where Android would. RxJavaPlugins is
 * reset after each test because the registration test swaps in its own computation scheduler.
 */
package com.ll100.leaf.jobs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ll100.bang_chinese.R
import com.ll100.leaf.MainApplication
import com.ll100.leaf.client.AccessTokenRequest
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.AboutActivity
import com.ll100.leaf.ui.common.account.BindPhoneActivity
import com.ll100.leaf.ui.common.account.ForgetPasswordActivity
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.RegistrationActivity
import com.ll100.leaf.ui.common.account.ResetPasswordActivity
import com.ll100.leaf.ui.common.account.ScanToLoginActivity
import com.ll100.leaf.ui.common.account.SelectCityActivity
import com.ll100.leaf.ui.common.account.SelectGradeActivity
import com.ll100.leaf.ui.common.account.SelectProvinceActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.account.UnbindPhoneActivity
import com.ll100.leaf.ui.common.account.UserNameActivity
import com.ll100.leaf.ui.common.account.UserPasswordActivity
import com.ll100.leaf.ui.common.other.DebugActivity
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import com.ll100.leaf.ui.common.other.WebViewContainerActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_study.TextbookByUnitContainerActivity
import com.ll100.leaf.ui.teacher_study.TextbookContainerActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import android.Manifest.permission as P
import android.app.AlertDialog as PlatformAlertDialog
import android.support.v7.app.AlertDialog as SupportAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var server: StandInServer
    /**
     * Read on each use, because Robolectric gives every test its own application instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun startServer() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() {
        server.stop()
        // Undoes the TestScheduler handler set in the registration test, so later tests get real
        // computation timers.
        RxJavaPlugins.reset()
    }

    private fun layOut(activity: Activity) = activity.window.decorView.run {
        // Measures the whole window exactly at 1080 by 4000 pixels; the tall height lets long
        // screens and lists lay out more rows than a phone-sized window would.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    private fun <T : View> view(activity: Activity, id: Int): T {
        var found: T? = null
        // Lays the screen out again on every check, so views added by later data or fragments can
        // be found; the wait is labelled with the id's resource entry name.
        AppDriver.waitUntil(activity.resources.getResourceEntryName(id)) { layOut(activity); found = activity.findViewById(id); found != null }
        // found is non-null here only because the wait returns after its condition held.
        return found!!
    }

    /**
     * Each (view id, text) pair is typed in argument order, and each one waits for its field to
     * appear.
     */
    private fun type(activity: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> view<EditText>(activity, id).setText(text) }

    /**
     * Every given text must be on the screen in the same check, not merely at some point.
     */
    private fun shows(activity: Activity, vararg texts: String) = AppDriver.waitUntil("${texts.toList()} on ${activity.javaClass.simpleName}") {
        layOut(activity)
        AppDriver.texts(activity).containsAll(texts.toList())
    }

    /** The showing dialog (the topmost, when several are stacked) with this text. */
    private fun dialogShowing(text: String): Dialog {
        var found: Dialog? = null
        AppDriver.waitUntil("a dialog showing \"$text\"") {
            // Dismissed dialogs stay in ShadowDialog's list, hence the isShowing filter before
            // taking the last match.
            found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && text in AppDriver.texts(it.window!!.decorView) }
            found != null
        }
        return found!!
    }

    /**
     * The platform and support AlertDialog classes share no getButton, so each type is matched on
     * its own; which is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    private fun press(dialog: Dialog, which: Int) = when (dialog) {
        is PlatformAlertDialog -> dialog.getButton(which)
        is SupportAlertDialog -> dialog.getButton(which)
        else -> throw AssertionError("$dialog has no buttons")
    }.performClick()

    private fun pickRow(activity: Activity, text: String) {
        val list = view<RecyclerView>(activity, R.id.list)
        var row: View? = null
        AppDriver.waitUntil("a row showing $text") {
            layOut(activity)
            // Only rows that RecyclerView has laid out as children are searched, so the wanted row
            // must fit in the laid-out window.
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in AppDriver.texts(it) }
            row != null
        }
        row!!.performClick()
    }

    /** Hands the result of a finished screen back to the one that started it, as Android does. */
    private fun returnTo(caller: Activity, finished: Activity) {
        AppDriver.waitUntil("${finished.javaClass.simpleName} to finish") { finished.isFinishing }
        // The finished activity's own intent serves as the request being answered, together with
        // its result code and result data.
        shadowOf(caller).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
    }

    /**
     * Locked on server.output while counting, since the server adds its lines from other threads;
     * only lines starting with "sms " count as sent codes.
     */
    private fun smsSent() = synchronized(server.output) { server.output.count { it.startsWith("sms ") } }

    /** Sends the SMS code once the button takes a tap; a resend is first answered with a captcha, which is typed in its dialog. */
    private fun sendSms(activity: Activity, buttonId: Int, resend: Boolean = false): String {
        // The count is taken before the tap, so only a code printed after it ends the wait, and
        // lastPrinted then returns that new code.
        val sent = smsSent()
        val button = view<View>(activity, buttonId)
        // The button is only tapped once enabled, for example after a previous send's countdown
        // has ended.
        AppDriver.waitUntil("the SMS button") { button.isEnabled }
        button.performClick()
        if (resend) {
            AppDriver.waitUntil("the captcha dialog") { AppDriver.latestDialog()?.run { isShowing && findViewById<View>(R.id.captcha_edit_text) != null } == true }
            val captcha = AppDriver.latestDialog()!!
            // The captcha typed in is the one the server last printed under "captcha".
            captcha.findViewById<EditText>(R.id.captcha_edit_text).setText(server.lastPrinted("captcha"))
            press(captcha, DialogInterface.BUTTON_POSITIVE)
        }
        AppDriver.waitUntil("the SMS code") { smsSent() > sent }
        return server.lastPrinted("sms")!!
    }

    /**
     * Asks for an access token through the app's own client; any failure, such as a rejected
     * login, turns into false.
     */
    private fun serverAccepts(login: String, password: String) = runCatching {
        app.getLeafClient().invoke(AccessTokenRequest().buildMultipartBuilder().setLogin(login).setPassword(password).expandEndpoint("")).blockingFirst()
    }.isSuccess

    /**
     * Uses a bare OkHttpClient without the app's token handling, closes the response and returns
     * only its status code.
     */
    private fun call(request: Request.Builder) = OkHttpClient().newCall(request.build()).execute().use { it.code() }

    private fun loginScreen(): SessionActivity {
        // Starts the app from its launcher intent; follow returns the login screen that this start
        // leads to.
        AppDriver.start<Activity>(AppDriver.launcherIntent())
        return AppDriver.follow()
    }

    private fun meTab(main: StudentMainActivity, rowId: Int) {
        // Page 3 of the pager is the tab this helper selects; the row is found only after the page
        // is selected and laid out.
        main.viewPager.currentItem = 3
        view<View>(main, rowId).performClick()
    }

    private fun debugScreen(): Pair<SessionActivity, DebugActivity> {
        val session = loginScreen()
        // Eleven taps on the logo are expected to open DebugActivity, which follow then returns
        // alongside the login screen.
        repeat(11) { session.logoImageView.performClick() }
        return session to AppDriver.follow()
    }

    @Test
    fun job01_03_theLoginScreenAlertsAWrongPasswordAndAnUnknownCode() {
        // Granted up front, because this test later opens the scan screen from the debug screen.
        shadowOf(app).grantPermissions(P.CAMERA)
        val (session, debug) = debugScreen()
        type(session, R.id.session_edittext_username to "student", R.id.session_edittext_password to "wrong")
        session.loginButton.performClick()
        // After the wrong-password alert is dismissed, the login button must be usable again for
        // another try.
        press(dialogShowing("用户名、密码或者授权码无效."), DialogInterface.BUTTON_POSITIVE)
        assertTrue(session.loginButton.isEnabled)

        view<View>(debug, R.id.util_scan_to_login).performClick()
        val scan = AppDriver.follow<ScanToLoginActivity>()
        // The scan result is handed to the activity directly, so no camera frame is needed; the
        // text is not a valid login code.
        scan.handleResult(Result("not-a-login-code", null, null, BarcodeFormat.QR_CODE))
        // The result goes from the scan screen to the debug screen, then from the debug screen
        // back to the login screen, which reacts to it.
        returnTo(debug, scan)
        returnTo(session, debug)
        dialogShowing("二维码无效")
        // No account is stored, so neither attempt logged anyone in.
        assertNull(app.getUserStore().account.value)
    }

    @Test
    fun job02_anExpiredTokenIsRefreshedAndTheRequestSentAgain() {
        server.stop()
        // tokenTtl = 1 is meant to let the token issued at login run out during the 1500 ms sleep
        // below.
        server = StandInServer(tokenTtl = 1).start()
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        val expired = app.getSession().token.accessToken
        Thread.sleep(1500)
        meTab(main, R.id.student_me_profile)
        view<View>(AppDriver.follow<ProfileActivity>(), R.id.student_item_grade).performClick()
        val grades = AppDriver.follow<SelectGradeActivity>()
        pickRow(grades, "八年级")
        // A different access token shows that the grade request met the expired token and the app
        // refreshed it.
        assertTrue(app.getSession().token.accessToken != expired)
    }

    @Test
    fun job02_aFailedRefreshAlertsLogsOutAndOpensTheLoginScreen() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        // Revokes the app's current access token directly on the server, so the app's next API
        // call is refused and its refresh is expected to fail.
        assertEquals(200, call(Request.Builder().url(app.getSettings().leafApiBaseUrl + "/oauth/revoke")
                .post(FormBody.Builder().add("token", app.getSession().token.accessToken!!).build())))
        meTab(main, R.id.student_me_profile)
        view<View>(AppDriver.follow<ProfileActivity>(), R.id.student_item_grade).performClick()
        AppDriver.follow<SelectGradeActivity>()
        press(dialogShowing("客户端认证失败, 请重新登陆."), DialogInterface.BUTTON_POSITIVE)
        AppDriver.follow<SessionActivity>()
        // The failed refresh must also clear the stored account, not just show the alert.
        assertNull(app.getUserStore().account.value)
    }

    @Test
    fun job03_aScannedCodeLogsInThroughTheDebugScreen() {
        shadowOf(app).grantPermissions(P.CAMERA)
        val (session, debug) = debugScreen()
        view<View>(debug, R.id.util_scan_to_login).performClick()
        val scan = AppDriver.follow<ScanToLoginActivity>()
        scan.handleResult(Result("scan-student-0001", null, null, BarcodeFormat.QR_CODE))
        returnTo(debug, scan)
        returnTo(session, debug)
        AppDriver.follow<StudentMainActivity>()
        assertEquals("student", app.getUserStore().account.value!!.user.username)
    }

    @Test
    fun job04_theDebugToggleClearsTheSessionAndKeepsDebugModeForTheNextStart() {
        val (_, debug) = debugScreen()
        // The debug screen shows the app's version label.
        shows(debug, "v1.0 (1)")
        assertFalse(debug.debugCheckBox.isChecked)
        // Toggling debug mode switches the settings into teacher mode.
        debug.debugCheckBox.performClick()
        assertTrue(debug.settings.isTeacherMode)
        // A second trip to the debug screen finds the box still checked, so the mode outlived
        // clearing the session.
        assertTrue(debugScreen().second.debugCheckBox.isChecked)
    }

    @Test
    fun job05_registrationSendsTheSmsResendsItThroughTheCaptchaAndCreatesTheAccount() {
        loginScreen().registerButton.performClick()
        val registration = AppDriver.follow<RegistrationActivity>()
        type(registration, R.id.user_register_phone to "13700000005")
        // Installed before the first send, so that the resend countdown starting then runs on this
        // virtual clock.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        sendSms(registration, R.id.user_register_sms_button)
        // Each check advances the clock by one virtual second until the countdown re-enables the
        // button.
        AppDriver.waitUntil("the resend countdown to end") { clock.advanceTimeBy(1, TimeUnit.SECONDS); registration.registrationSmsButton.isEnabled }
        // The second send is the resend, which goes through the captcha dialog first.
        val code = sendSms(registration, R.id.user_register_sms_button, resend = true)
        type(registration, R.id.user_register_name to "newcomer", R.id.user_register_password to "secret5",
                R.id.user_register_confirm_password to "secret5", R.id.user_register_sms_edit_text to code)
        registration.registrationSubmitButton.performClick()
        AppDriver.waitUntil("the registration to finish") { registration.isFinishing }
        // The server accepting the new phone and password shows that the account was created.
        assertTrue(serverAccepts("13700000005", "secret5"))
    }

    @Test
    fun job06_aForgottenPasswordIsResetThroughTheSmsCode() {
        loginScreen().forgotPasswordButton.performClick()
        val forget = AppDriver.follow<ForgetPasswordActivity>()
        type(forget, R.id.user_forget_password_phone to "13800000001")
        val code = sendSms(forget, R.id.user_forget_password_sms_button)
        type(forget, R.id.user_forget_password_sms_edittext to code)
        forget.resetPasswordSubmitButton.performClick()
        // Submitting a valid SMS code leads on to the screen for entering the new password.
        val reset = AppDriver.follow<ResetPasswordActivity>()
        type(reset, R.id.user_forget_password_change_password_new to "newpass1", R.id.user_forget_password_change_password_repeat to "newpass1")
        reset.forgetPasswordChangeSubmitButton.performClick()
        AppDriver.waitUntil("the reset to finish") { reset.isFinishing }
        // The new password now works on the server.
        assertTrue(serverAccepts("student", "newpass1"))
    }

    @Test
    fun job07_aStudentWithoutAClassIsAskedForCityAndGradeAndEditsTheProfile() {
        // This account has no class, so the city-and-grade prompt is expected straight after
        // login.
        val main = AppDriver.login<StudentMainActivity>("freshman", "freshman123")
        press(dialogShowing("请选择您所在的城市和年级"), DialogInterface.BUTTON_POSITIVE)
        // Province and city are picked in turn, and both rows carry the same name here.
        pickRow(AppDriver.follow<SelectProvinceActivity>(), "上海市")
        pickRow(AppDriver.follow<SelectCityActivity>(), "上海市")

        meTab(main, R.id.student_me_profile)
        val profile = AppDriver.follow<ProfileActivity>()
        shows(profile, "上海市 / 上海市")
        view<View>(profile, R.id.student_item_gender).performClick()
        // The gender picker is a platform AlertDialog; clickOnItem(1) picks the second item, which
        // the next check expects on the profile.
        shadowOf(dialogShowing("男") as PlatformAlertDialog).clickOnItem(1)
        shows(profile, "男")
        view<View>(profile, R.id.student_item_name).performClick()
        val name = AppDriver.follow<UserNameActivity>()
        type(name, R.id.user_change_name_et to "赵小磊")
        // The name screen saves from its menu button and is expected to finish once the save is
        // done.
        name.menuButton!!.performClick()
        AppDriver.waitUntil("the name to be saved") { name.isFinishing }
        view<View>(profile, R.id.student_item_grade).performClick()
        pickRow(AppDriver.follow<SelectGradeActivity>(), "八年级")
        // All four edits must show on the profile together.
        shows(profile, "男", "赵小磊", "上海市 / 上海市", "八年级")
    }

    @Test
    fun job09_10_theReminderLeadsToBindingAPhoneAndChangingThePassword() {
        AppDriver.login<StudentMainActivity>("student2", "student234")
        press(dialogShowing("您还没有修改过初始密码，建议您立刻修改密码保证账户的安全性。"), DialogInterface.BUTTON_POSITIVE)
        val password = AppDriver.follow<UserPasswordActivity>()
        // Two follows: the password screen opened from the reminder, then the bind-phone screen
        // that the password screen opens in turn.
        val bind = AppDriver.follow<BindPhoneActivity>()
        type(bind, R.id.bind_phone_phone to "13700000010")
        val code = sendSms(bind, R.id.bind_phone_sms_button)
        type(bind, R.id.bind_phone_sms_edittext to code)
        bind.submitButton.performClick()
        // Binding hands its result back to the password screen, which must stay open so the
        // password can still be changed.
        returnTo(password, bind)
        assertFalse(password.isFinishing)
        assertEquals("13700000010", app.getUserStore().account.value!!.phone)

        type(password, R.id.user_change_password_current_et to "student234", R.id.user_change_password_et to "changed9",
                R.id.user_change_password_confirmation_et to "changed9")
        password.menuButton!!.performClick()
        AppDriver.waitUntil("the password to be saved") { password.isFinishing }
        // The changed password now works on the server.
        assertTrue(serverAccepts("student2", "changed9"))
    }

    @Test
    fun job11_unbindingThePhoneConfirmsItWithTheSmsCode() {
        AppDriver.login<StudentMainActivity>("student", "student123")
        // Opened directly by intent rather than through the menus.
        val unbind = AppDriver.start<UnbindPhoneActivity>(Intent(app, UnbindPhoneActivity::class.java))
        shows(unbind, "您已绑定号码: 13800000001")
        val code = sendSms(unbind, R.id.user_change_phone_sms_button)
        unbind.changePhoneSMSEditText.text = code
        unbind.changePhoneSubmitButton.performClick()
        AppDriver.waitUntil("the phone to be unbound") { unbind.isFinishing }
        assertNull(app.getUserStore().account.value!!.phone)
        // Once the phone is unbound, it no longer works as a login.
        assertFalse(serverAccepts("13800000001", "student123"))
    }

    @Test
    fun theAccountFormsAlertWhatTheyAndTheServerRefuse() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        val unbind = AppDriver.start<UnbindPhoneActivity>(Intent(app, UnbindPhoneActivity::class.java))
        // Submitting without a code is refused on the screen itself.
        unbind.changePhoneSubmitButton.performClick()
        press(dialogShowing("请输入手机验证码!"), DialogInterface.BUTTON_POSITIVE)
        sendSms(unbind, R.id.user_change_phone_sms_button)
        // A code that the server rejects; the screen must show the error and stay open.
        unbind.changePhoneSMSEditText.text = "000000x"
        unbind.changePhoneSubmitButton.performClick()
        press(dialogShowing("短信验证码不正确"), DialogInterface.BUTTON_POSITIVE)
        assertFalse(unbind.isFinishing)

        meTab(main, R.id.student_me_profile)
        view<View>(AppDriver.follow<ProfileActivity>(), R.id.student_item_password).performClick()
        val password = AppDriver.follow<UserPasswordActivity>()
        type(password, R.id.user_change_password_current_et to "wrong", R.id.user_change_password_et to "changed9",
                R.id.user_change_password_confirmation_et to "changed9")
        password.menuButton!!.performClick()
        dialogShowing("当前密码不正确")
        // The refused change leaves the old password in place on the server.
        assertTrue(serverAccepts("student", "student123"))
    }

    @Test
    fun job12_13_settingsShowAboutAndLogOutRevokingTheToken() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        meTab(main, R.id.student_me_setting)
        val setting = AppDriver.follow<SettingActivity>()
        view<View>(setting, R.id.student_item_about).performClick()
        val about = AppDriver.follow<AboutActivity>()
        shows(about, "v1.0 (1)")
        // The debug section stays hidden while debug mode is off.
        assertEquals(View.GONE, about.aboutDebugLinearLayout.visibility)
        // Registers a mail handler, so the feedback row's mail intent has an activity to resolve
        // to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
        about.aboutFeedBackRelativeLayout.performClick()
        // The feedback intent must carry exactly one recipient address.
        assertEquals("support@mail.example", AppDriver.nextStarted()!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        // Kept before logging out, because logout clears the session.
        val token = app.getSession().token.accessToken
        view<View>(setting, R.id.student_item_exit).performClick()
        press(dialogShowing("确认退出?"), DialogInterface.BUTTON_POSITIVE)
        AppDriver.follow<SessionActivity>()
        assertNull(app.getUserStore().account.value)
        // The server now refuses the old token, which shows that logout revoked it.
        assertEquals(401, call(Request.Builder().url(app.getSettings().leafApiBaseUrl + "/v2/account").header("Authorization", "Bearer $token")))
    }

    @Test
    fun job54_aNewerVersionIsOfferedAndDownloadedForInstalling() {
        // Storage access for writing the downloaded package into the public Download folder.
        shadowOf(app).grantPermissions(P.READ_EXTERNAL_STORAGE, P.WRITE_EXTERNAL_STORAGE)
        // As on a device, the public Download folder lies in external storage (Robolectric keeps them apart); FileProvider
        // forgets the roots it read before
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        AppDriver.start<Activity>(AppDriver.launcherIntent())
        // Starting the app while the server offers a newer version is expected to lead to the
        // update dialog screen.
        AppDriver.follow<UpdateDialogActivity>()
        val offer = dialogShowing("检查到新版本")
        assertTrue("修复若干问题" in AppDriver.texts(offer.window!!.decorView))
        press(offer, DialogInterface.BUTTON_POSITIVE)
        var install: Intent? = null
        // Other started intents may come first; the first VIEW intent found is kept across checks
        // through the elvis fallback.
        AppDriver.waitUntil("the installer to be asked") { install = AppDriver.nextStarted()?.takeIf { it.action == Intent.ACTION_VIEW } ?: install; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "leaf-1.1.0.apk")
        // The downloaded file holds exactly what the server served for that version.
        assertEquals("Stand-in download of app version 1.1.0\n", apk.readText())
    }

    private fun openLink(link: String): Activity {
        // The browsable category is added, as a browser would add it, so the link resolves to the
        // app's own handler.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // The resolved class is set on the intent explicitly, so the start launches that activity.
        return AppDriver.start(intent.setClassName(target.packageName, target.name))
    }

    @Test
    fun job55_anOpenLinkShowsItsPageInTheWebContainer() {
        AppDriver.login<StudentMainActivity>("student", "student123")
        val url = app.getSettings().leafApiBaseUrl + "/files/poster.png"
        // The target URL is encoded, since it travels as a query parameter of the app link.
        openLink("leaf://open_link?url=" + Uri.encode(url))
        val page = AppDriver.follow<WebViewContainerActivity>()
        assertEquals(url, shadowOf(page.webView.webView).lastLoadedUrl)
    }

    @Test
    fun job56_aStudentsLinksOpenTheTextbookAndTheNotice() {
        AppDriver.login<StudentMainActivity>("student", "student123")
        openLink("leaf://textbook/open?schoolbook=1&series=1")
        // The textbook screen is recognised by its toolbar title.
        assertEquals("同步练习", AppDriver.follow<TextbookByUnitContainerActivity>().toolbar!!.title)
        openLink("leaf://notice/open?notice_id=2")
        shows(AppDriver.follow<NoticesDetailActivity>(), "本周作业安排")
    }

    @Test
    fun job56_aTeachersTextbookLinkOpensTheTextbookForTheClass() {
        AppDriver.login<TeacherMainActivity>("teacher", "teacher123")
        openLink("leaf://textbook/open?schoolbook=1&series=2&clazz=1")
        assertEquals("课本原文", AppDriver.follow<TextbookContainerActivity>().toolbar!!.title)
    }

    @Test
    fun job57_anOldAndroidIsWarnedOnEveryResume() {
        AppDriver.start<Activity>(AppDriver.launcherIntent())
        // A separate controller is built from the started intent, so that the activity's pause and
        // resume can be driven directly.
        val controller = Robolectric.buildActivity(SessionActivity::class.java, AppDriver.nextStarted()).setup()
        // At the real SDK level, no compatibility warning is shown.
        assertTrue(ShadowDialog.getShownDialogs().none { "兼容提示" in AppDriver.texts(it.window!!.decorView) })
        val sdk = Build.VERSION.SDK_INT
        // Fakes an older SDK level only for the pause and resume; finally restores it, even if
        // resuming throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2)
        try {
            controller.pause().resume()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The warning must appear after this resume; the negative button dismisses it.
        press(dialogShowing("兼容提示"), DialogInterface.BUTTON_NEGATIVE)
    }
}
