package com.ll100.leaf.testing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.account.SessionActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the app the way Android would: launcher intent, started activities, the main looper. */
object AppDriver {
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Idles the main looper until the check holds; requests run on real threads meanwhile. */
    fun waitUntil(what: String, timeoutMs: Long = 15000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets replies that are already on their way arrive. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits until the app starts an activity of this type (others it starts are passed over), and starts it. */
    inline fun <reified T : Activity> follow(): T = follow(T::class.java)

    fun <T : Activity> follow(type: Class<T>): T {
        var intent: Intent? = null
        waitUntil("${type.simpleName} to start") {
            intent = generateSequence { nextStarted() }.firstOrNull { type.isAssignableFrom(Class.forName(it.component!!.className)) }
            intent != null
        }
        return start(intent!!)
    }

    /** From the launcher, through the login screen, to the screen a login as `login` reaches. */
    inline fun <reified T : Activity> login(login: String, password: String): T {
        start<Activity>(launcherIntent())
        val session = follow<SessionActivity>()
        session.findViewById<EditText>(R.id.session_edittext_username).setText(login)
        session.findViewById<EditText>(R.id.session_edittext_password).setText(password)
        session.findViewById<View>(R.id.session_button_login).performClick()
        return follow()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)
}
