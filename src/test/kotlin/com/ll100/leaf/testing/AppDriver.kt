/*
 * Drives the app under Robolectric from a test, as Android and a person would together: it starts
 * activities from intents, follows the ones the app starts, logs in, and answers the web page's
 * bridge calls. Everything runs on the test thread. waitUntil and settle keep draining the main
 * looper with idle while network replies arrive on real threads, so most waiting goes through
 * them. Activities should be built through start, which first gives the package its own
 * ApplicationInfo. The answered set lives in the object, so it is kept across every call that
 * shares it.
 */
package com.ll100.leaf.testing

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.account.SessionActivity
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Drives the app the way Android would: launcher intent, started activities, the main looper. */
object AppDriver {
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    fun <T : Activity> start(intent: Intent): T {
        // Runs before the activity is built, so app code that runs during setup already sees the
        // separate copy.
        ownApplicationInfo()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Gives the package manager its own copy of the app's ApplicationInfo, as Android's has: Robolectric's shares the
     * app's, so FFmpegAndroid's Util.isDebug, which writes the app's flags, would leave the package looking uninstalled.
     */
    private fun ownApplicationInfo() {
        val app = RuntimeEnvironment.getApplication()
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        if (installed.applicationInfo === app.applicationInfo) installed.applicationInfo = ApplicationInfo(app.applicationInfo)
    }

    /** Idles the main looper until the check holds; requests run on real threads meanwhile. */
    fun waitUntil(what: String, timeoutMs: Long = 15000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (check()) return
            // The deadline is tested only after a failed check. With the default 15000 ms and 20
            // ms pauses, that comes to at most about 750 rounds.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // The pause gives network threads time to post their replies before the next drain.
            Thread.sleep(20)
        }
    }

    /** Runs the main looper's due tasks; a task that keeps posting another fails the test instead of hanging the run. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        var tasks = 0
        while (!looper.isIdle) {
            if (++tasks > 20000) throw AssertionError("the main looper never idles: a task keeps posting another")
            looper.runOneTask()
        }
    }

    /** Lets a second pass, as one does before a person hands in: the screens time the work in whole seconds. */
    fun aSecondLater() = settle(1100)

    /** Lets replies that are already on their way arrive. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits until the app starts an activity of this type (others it starts are passed over), and starts it. */
    inline fun <reified T : Activity> follow(): T = follow(T::class.java)

    fun <T : Activity> follow(type: Class<T>): T {
        var intent: Intent? = null
        waitUntil("${type.simpleName} to start") {
            // Pops intents until it finds one whose class is the asked type or a subclass of it.
            // Intents popped before that one are lost; those after it stay queued for a later
            // follow.
            intent = generateSequence { nextStarted() }.firstOrNull { type.isAssignableFrom(Class.forName(it.component!!.className)) }
            intent != null
        }
        // Robolectric only records started intents, so the activity is built here from the
        // matching one.
        return start(intent!!)
    }

    /** From the launcher, through the login screen, to the main screen a login as `login` reaches, and its first second. */
    inline fun <reified T : Activity> login(login: String, password: String): T {
        start<Activity>(launcherIntent())
        val session = follow<SessionActivity>()
        session.findViewById<EditText>(R.id.session_edittext_username).setText(login)
        session.findViewById<EditText>(R.id.session_edittext_password).setText(password)
        session.findViewById<View>(R.id.session_button_login).performClick()
        return follow<T>().also { firstSecond(it) }
    }

    /**
     * Lets a main screen's first second pass once its tabs have loaded, as it passes for a person: the screen then
     * checks the account again (and reminds one whose password was never changed). The clock otherwise moves only
     * as frames are drawn, so that check would come at some later step, after a logout say.
     */
    fun firstSecond(screen: Activity) {
        waitUntil("the tabs to load") {
            // A ProgressDialog that is still showing is taken to mean the tabs are still loading.
            screen.window.decorView.isLaidOut && ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing }
        }
        // idleFor moves the looper's clock one second on and runs whatever falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The messages of the alerts shown so far (progress dialogs aside), in order: one may since have given way to another. */
    fun alerts(): List<String> =
            ShadowDialog.getShownDialogs().filter { it is AlertDialog && it !is ProgressDialog }.map { shadowOf(it as AlertDialog).message?.toString().orEmpty() }

    /**
     * Walks depth first in child order; a view that is not VISIBLE hides its whole subtree, and
     * blank texts are dropped. Example: a visible TextView "OK" beside a GONE layout holding
     * "Cancel" gives [OK].
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Plays the part of the app's page (assets/index.html) on the bridge of the activity's web view, as Robolectric
     * runs no script: the page finishes loading, and its `handler` answers the app's call with what `reply` makes of
     * the data; gives that data. A call answered before is not answered again.
     */
    fun answerPage(activity: Activity, handler: String, reply: (JSONObject) -> String): JSONObject {
        var webView: WebView? = null
        var call: JSONObject? = null
        waitUntil("the app to call the page's $handler") {
            webView = views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()
            val page = webView?.let { shadowOf(it) }
            // Robolectric never finishes loading a page, so onPageFinished is called by hand on
            // every round until the app evaluates its first script.
            if (page?.lastLoadedUrl != null && page.lastEvaluatedJavascript == null) page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
            // The argument of _handleMessageFromNative is one quoted JSON string: JSONTokener
            // unquotes it and JSONObject parses the message. Only the last script is read, so a
            // call overtaken by another script goes unseen.
            call = page?.lastEvaluatedJavascript?.substringAfter("_handleMessageFromNative(", "")?.substringBeforeLast(")")
                    ?.takeIf { it.isNotEmpty() }?.let { JSONObject(JSONTokener(it).nextValue() as String) }
                    ?.takeIf { it.optString("handlerName") == handler && "${System.identityHashCode(webView)} ${it.optString("callbackId")}" !in answered }
            call != null
        }
        // Recorded before replying, so a later answerPage for the same handler waits for a new
        // call.
        answered += "${System.identityHashCode(webView)} ${call!!.getString("callbackId")}"
        val data = JSONObject(String(Base64.decode(call!!.getString("data"), Base64.NO_WRAP)))
        val inbox = shadowOf(webView!!).getJavascriptInterface("_JsBridge")
        // Replies through send(String) on the object the app registered as _JsBridge, as the
        // page's script would. isAccessible allows calling a method of a non-public class. The
        // message pairs the call's callbackId, as responseId, with reply's string, as
        // responseData.
        inbox.javaClass.getMethod("send", String::class.java).apply { isAccessible = true }
                .invoke(inbox, JSONObject().put("responseId", call!!.getString("callbackId")).put("responseData", reply(data)).toString())
        settle(200)
        return data
    }

    private val answered = mutableSetOf<String>()
}
