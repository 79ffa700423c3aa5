package com.ll100.leaf.jobs

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.student_homework.HomeworkListFragment
import com.ll100.leaf.ui.teacher_homework.RepeatTextActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeakingTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun theRepeatTextHomeworkIsRecordedScoredAndUploaded() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        main.viewPager.currentItem = 0
        val container = main.viewPager.adapter!!.instantiateItem(main.viewPager, 0) as HomeworkContainerFragment
        val list = container.viewPager.adapter!!.instantiateItem(container.viewPager, 0) as HomeworkListFragment
        AppDriver.waitUntil("the homework list") { list.workathonerRecycleAdapter.data.isNotEmpty() && !list.swipeRefreshLayout.isRefreshing }
        layOut(list.recyclerView)
        val rows = views(list.recyclerView).filterIsInstance<ListView>().first()
        val row = (0 until rows.childCount).first { AppDriver.texts(rows.getChildAt(it)).contains("Unit 1 课文跟读") }
        rows.performItemClick(rows.getChildAt(row), row, 0)
        val screen = AppDriver.follow<RepeatTextActivity>()
        AppDriver.settle(3000)
        println("SCREEN ${AppDriver.texts(screen)} ${AppDriver.latestDialog()?.let { AppDriver.texts(it.window!!.decorView) }} ${screen.isFinishing}")
        views(screen.window.decorView).filterIsInstance<WebView>().forEach { println("WEB ${shadowOf(it).lastLoadedUrl} ${shadowOf(it).lastEvaluatedJavascript} ${shadowOf(it).webViewClient}") ; shadowOf(it).performSuccessfulPageLoadClientCallbacks(); println("WEB2 ${shadowOf(it).lastEvaluatedJavascript?.take(300)}")}
        AppDriver.settle(1000)
        views(screen.window.decorView).filterIsInstance<WebView>().forEach { println("WEB3 ${shadowOf(it).lastEvaluatedJavascript?.take(300)}")}
        answerPage(screen, "repeat_text_page.init") { segments(it) }
        step(screen, "点击按钮开始作业")
        println("TEXTS ${AppDriver.texts(screen)}")
        control(screen).performClick()
        for (i in 1..3) {
            AppDriver.waitUntil("the recording panel $i") { passTime(100); panelTexts(screen).contains("点击话筒开始跟读录音") }
            control(screen).performClick()
            step(screen, "正在录音")
            passTime(1000)
            AppDriver.waitUntil("the score $i") { panelTexts(screen).any { it.contains("分)") } }
            println("SCORE ${panelTexts(screen)}")
            screen.findViewById<View>(R.id.repeat_text_monitor_right).performClick()
        }
        step(screen, "已全部读完, 点击按钮提交")
        control(screen).performClick()
        AppDriver.waitUntil("the confirm dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(3000)
        println("AFTER ${AppDriver.texts(screen)} ${AppDriver.latestDialog()?.let { AppDriver.texts(it.window!!.decorView) }}")
    }

    private fun control(screen: Activity): View = screen.findViewById(R.id.repeat_text_monitor_control)

    private fun panelTexts(screen: Activity) = AppDriver.texts(screen.findViewById<View>(R.id.homework_repeat_text_monitor_container))

    private fun step(screen: Activity, prompt: String) = AppDriver.waitUntil("'$prompt'") { panelTexts(screen).contains(prompt) }

    private fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
    }

    private fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The sentences the page (assets/index.html) finds in the unit text it is given. */
    private fun segments(data: JSONObject): String = JSONArray(Regex("<p data-position=\"(\\d+)\" data-time=\"([\\d.]+)\" data-duration=\"([\\d.]+)\">(.*?)</p>")
            .findAll(data.getJSONObject("unit_text").getString("content")).map { m ->
                JSONObject().put("position", m.groupValues[1]).put("time", m.groupValues[2].toDouble()).put("duration", m.groupValues[3].toDouble()).put("content", m.groupValues[4])
            }.toList()).toString()

    /** Plays the page's part on the bridge: the page loads, and its `handler` answers the app's call with `reply`. */
    private fun answerPage(activity: Activity, handler: String, reply: (JSONObject) -> String) {
        var message: JSONObject? = null
        AppDriver.waitUntil("the app to call the page's $handler") {
            val page = views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()?.let { shadowOf(it) }
            if (page?.lastLoadedUrl != null && page.lastEvaluatedJavascript == null) page.performSuccessfulPageLoadClientCallbacks()
            message = page?.lastEvaluatedJavascript?.substringAfter("_handleMessageFromNative(", "")?.substringBeforeLast(")")
                    ?.takeIf { it.isNotEmpty() }?.let { JSONObject(JSONTokener(it).nextValue() as String) }
                    ?.takeIf { it.optString("handlerName") == handler }
            message != null
        }
        val call = message!!
        val data = JSONObject(String(Base64.decode(call.getString("data"), Base64.NO_WRAP)))
        val webView = views(activity.window.decorView).filterIsInstance<WebView>().first()
        val inbox = shadowOf(webView).getJavascriptInterface("_JsBridge")
        inbox.javaClass.getMethod("send", String::class.java).apply { isAccessible = true }
                .invoke(inbox, JSONObject().put("responseId", call.getString("callbackId")).put("responseData", reply(data)).toString())
        AppDriver.settle(200)
    }
}
