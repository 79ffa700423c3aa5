/*
 * Drives the student's study tab under Robolectric against a StandInServer that is started before
 * each test and stopped after it: the schoolbook and its textbooks, changing edition, opening a
 * textbook by menu or by deep link, and each kind of courseware screen. Screens are driven by
 * visible text. tap lays out the activity on every poll, finds the shown text, then climbs to the
 * nearest clickable view or AdapterView row and clicks it as a finger would. Web pages inside the
 * screens are answered through AppDriver.answerPage, most often with the sentence list that
 * segments builds from the unit text. Results of activities started for a result are delivered by
 * hand with receiveResult, as Robolectric does not deliver them.
 */
package com.ll100.leaf.jobs

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.view.View
import android.support.v7.widget.RecyclerView
import android.widget.AdapterView
import android.widget.TextView
import com.github.mikephil.charting.charts.PieChart
import com.ll100.bang_chinese.R
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.LaunchActivity
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.student_study.ReferenceActivity
import com.ll100.leaf.ui.student_study.RepeatTextActivity
import com.ll100.leaf.ui.student_study.SpeechTextActivity
import com.ll100.leaf.ui.student_study.StudentStudyFragment
import com.ll100.leaf.ui.student_study.TestPaperActivity as StudyTestPaperActivity
import com.ll100.leaf.ui.student_study.TextbookByUnitContainerActivity
import com.ll100.leaf.ui.student_study.UnitTextActivity
import com.ll100.leaf.ui.student_study.UnitTextFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class StudentStudyTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The app sets no seek-complete listener, and the shadow's seek-complete callback fails on a player it holds no media info for
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.seekDelay = -1 }
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun theStudyTabShowsTheSchoolbookItsTextbooksAndTheBanner() {
        // The study tab has to show the schoolbook, its textbooks and the banner, with the
        // unit-text textbook only once.
        val (_, study) = studyTab()
        val texts = AppDriver.texts(study.view!!)
        assertTrue(texts.containsAll(listOf("七年级上册", "人教版英语", "同步练习", "课本原文", "课外阅读")))
        assertEquals(1, texts.count { it == "课本原文" })
        assertEquals(View.VISIBLE, study.bannerImage.visibility)
    }

    @Test
    fun anotherEditionPickedInTheSchoolbookScreenReloadsTheStudyTab() {
        val (main, study) = studyTab()
        study.toolbarGrade.performClick()
        val picker = AppDriver.follow<SchoolbookActivity>()
        // Page 1 of the picker holds the other editions; the grade is tapped inside the row of the
        // chosen edition only.
        picker.viewPager.currentItem = 1
        tap(picker, "七年级上册") { row(picker, "外研版") }
        assertTrue(picker.isFinishing)
        // The picker was started for a result by the main screen, so its result is delivered by
        // hand before the tab reloads.
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        AppDriver.waitUntil("the study tab to show the new edition") { AppDriver.texts(study.view!!).contains("外研版英语") }
    }

    @Test
    fun aTextbookOpensOnItsCoursewaresByUnit() {
        val textbook = openTextbook("同步练习")
        // Laying out on each poll lets the unit list bind rows as data arrives.
        AppDriver.waitUntil("the units' coursewares") { layOut(textbook); AppDriver.texts(textbook).containsAll(listOf("Starter", "Module 1", "Unit 1 单元测试", "Unit 1 拓展阅读")) }
        assertEquals("课件: 3", textbook.coursewareCountView.text.toString())
        val app = RuntimeEnvironment.getApplication()
        AppDriver.start<LaunchActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("leaf://textbook/open?schoolbook=1&series=2")).setClass(app, LaunchActivity::class.java))
        val linked = AppDriver.follow<TextbookByUnitContainerActivity>()
        AppDriver.waitUntil("the linked textbook's unit texts") { layOut(linked); AppDriver.texts(linked).contains("Unit 1 课文") }
    }

    @Test
    fun aTestPaperStartedFromItsTextbookIsAnsweredAndItsSheetShown() {
        val textbook = openTextbook("同步练习")
        tap(textbook, "Unit 1 单元测试")
        val paper = AppDriver.follow<StudyTestPaperActivity>()
        AppDriver.waitUntil("the paper to load") { paper.headerView.answerButton.isEnabled }
        // A question viewed before any sheet is handed in shows, with no score line
        layOut(paper)
        AppDriver.views(paper.recyclerView).filterIsInstance<PieChart>().first().onChartGestureListener!!.onChartSingleTapped(null)
        val viewed = AppDriver.follow<TestPaperPageActivity>()
        // Page 2 holds the first listening question.
        viewed.viewPager.currentItem = 2
        AppDriver.settle(300)
        val texts = AppDriver.texts((viewed.viewPager.adapter!!.instantiateItem(viewed.viewPager, 2) as Fragment).view!!)
        assertTrue(texts.contains("1.  What does the woman want?") && texts.none { it.startsWith("得分") })
        viewed.finish()
        paper.headerView.answerButton.performClick()
        val answering = AppDriver.follow<TestPaperPageActivity>()
        answering.viewPager.currentItem = 1
        tap(answering, "A glass of milk")
        // The last page holds the submit button.
        answering.viewPager.currentItem = answering.viewPager.adapter!!.count - 1
        AppDriver.settle(500)
        layOut(answering)
        AppDriver.aSecondLater()
        answering.findViewById<View>(R.id.preview_submit_button).performClick()
        confirm("是否提交")
        AppDriver.waitUntil("the answers to be submitted") { answering.isFinishing }
        val request = shadowOf(paper).nextStartedActivityForResult
        // The result of the answering screen is passed to the paper screen, which then shows the
        // score.
        shadowOf(paper).receiveResult(request.intent, shadowOf(answering).resultCode, shadowOf(answering).resultIntent)
        AppDriver.waitUntil("the sheet's score") { paper.headerView.scoreTextView.text.toString() == "得分 2.0 / 20" }
        paper.finish()
        // Calls the refresh listener directly instead of a swipe.
        textbook.fragmentManager.fragments.filterIsInstance<UnitTextFragment>().first().onRefresh()
        AppDriver.waitUntil("the paper's row to show it done after a pull to refresh") { layOut(textbook); markedDone(textbook, "Unit 1 单元测试") }
    }

    @Test
    fun eachKindOfCoursewareOpensItsOwnScreen() {
        val textbook = openTextbook("课本原文")
        val kinds = listOf(Triple("听力", UnitTextActivity::class.java, "unit_text_page.init"), Triple("跟读", RepeatTextActivity::class.java, "repeat_text_page.init"))
        for ((kind, type, handler) in kinds) {
            tap(textbook, "Unit 1 课文")
            pick(kind)
            val screen = AppDriver.follow(type)
            val data = AppDriver.answerPage(screen, handler) { data -> segments(data) }
            assertTrue(data.toString().contains("Good morning, Helen!"))
            screen.finish()
        }
    }

    @Test
    fun aReadingOpensOnItsReferencePage() {
        val readings = openTextbook("课外阅读")
        tap(readings, "My family 短文")
        val reference = AppDriver.follow<ReferenceActivity>()
        // The page handler returns "OK"; the data sent to it must name the reading.
        assertEquals("My family 短文", AppDriver.answerPage(reference, "reference_page.init") { "OK" }.getJSONObject("reference").getString("name"))
    }

    @Test
    fun aSpeechTextReadThroughIsScoredAndSubmitted() {
        val textbook = openTextbook("课本原文")
        tap(textbook, "Unit 1 课文")
        pick("朗读")
        val speech = AppDriver.follow<SpeechTextActivity>()
        AppDriver.answerPage(speech, "repeat_text_page.init") { data -> segments(data) }
        val prompt = { speech.findViewById<TextView>(R.id.repeat_text_monitor_prompt).text.toString() }
        val control = { speech.findViewById<View>(R.id.repeat_text_monitor_control) }
        AppDriver.waitUntil("the start panel") { speech.findViewById<View>(R.id.repeat_text_monitor_prompt) != null && prompt() == "点击按钮开始作业" }
        var steps = 0
        while (!prompt().startsWith("已全部读完")) {
            // Stops the loop after 20 steps, reporting the prompt it stuck on.
            check(steps++ < 20) { prompt() }
            val before = prompt()
            // A disabled control means the panel is waiting for the left-hand button instead.
            if (control().isEnabled) control().performClick() else speech.findViewById<View>(R.id.repeat_text_monitor_left).performClick()
            // A step is done once the prompt has changed and no longer reads as processing.
            AppDriver.waitUntil("the panel after '$before'") { prompt() != before && !prompt().startsWith("正在处理") }
        }
        AppDriver.aSecondLater()
        control().performClick()
        confirm("提交自学记录")
        AppDriver.answerPage(speech, "repeat_text_page.init") { data -> segments(data) }
        assertEquals("得分: 0.0", speech.headerView.timeTextView.text.toString())
    }

    @Test
    fun aSpeechTextIsScoredOnlyForItsOwners() {
        val textbook = openTextbook("课本原文", "student2", "student234")
        tap(textbook, "Unit 1 课文")
        pick("朗读")
        val speech = AppDriver.follow<SpeechTextActivity>()
        AppDriver.answerPage(speech, "repeat_text_page.init") { data -> segments(data) }
        AppDriver.waitUntil("the start panel") { speech.findViewById<View>(R.id.repeat_text_monitor_control) != null }
        assertEquals(View.VISIBLE, speech.vipWarningView.visibility)
        assertTrue(!speech.findViewById<View>(R.id.repeat_text_monitor_control).isEnabled)
    }

    private fun openTextbook(name: String, login: String = "student", password: String = "student123"): TextbookByUnitContainerActivity {
        // Permissions are granted before login so that recording screens open without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val (main, _) = studyTab(login, password)
        tap(main, name)
        return AppDriver.follow()
    }

    /** The sentences the page finds in a unit text, as index.html answers repeat_text_page.init. */
    private fun segments(data: JSONObject): String = JSONArray(Regex("<p data-position=\"(\\d+)\" data-time=\"([\\d.]+)\" data-duration=\"([\\d.]+)\">(.*?)</p>")
            .findAll(data.getJSONObject("unit_text").getString("content")).map { m ->
                JSONObject().put("position", m.groupValues[1]).put("time", m.groupValues[2].toDouble()).put("duration", m.groupValues[3].toDouble()).put("content", m.groupValues[4])
            }.toList()).toString()

    private fun studyTab(login: String = "student", password: String = "student123"): Pair<StudentMainActivity, StudentStudyFragment> {
        val main = AppDriver.login<StudentMainActivity>(login, password)
        // The study fragment is found among the main screen's fragments, not by pager page.
        val study = main.fragmentManager.fragments.filterIsInstance<StudentStudyFragment>().first()
        // The tab is ready once it shows the synchronized-practice textbook.
        AppDriver.waitUntil("the study tab's textbooks") { layOut(main); AppDriver.texts(study.view!!).contains("同步练习") }
        return main to study
    }

    /**
     * Lays out the whole window at a fixed 1080 by 1920 so list rows exist to be found.
     */
    private fun layOut(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }


    /** Presses the positive button of the showing dialog titled `title` (a notice may show after it). */
    private fun confirm(title: String) {
        var dialog: android.app.AlertDialog? = null
        AppDriver.waitUntil("the dialog '$title'") {
            // Searches all shown alert dialogs for the last one showing the title, not just the
            // latest.
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().lastOrNull { it.isShowing && title in AppDriver.texts(it.window!!.decorView) }
            dialog != null
        }
        dialog!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Picks `item` in the list dialog shown last. */
    private fun pick(item: String) {
        // Waits until the latest alert dialog has an item whose text is exactly the one wanted.
        AppDriver.waitUntil("a dialog offering $item") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).items?.any { it.toString() == item } } == true }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        dialog.clickOnItem(dialog.items.indexOfFirst { it.toString() == item })
        AppDriver.settle(200)
    }

    /**
     * isShown skips texts inside hidden views, so only visible matches are tapped.
     */
    private fun shown(root: View, text: String): View? = AppDriver.views(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    /** Taps, as a finger would, the text `text` within what `within` gives (the screen by default). */
    private fun tap(activity: Activity, text: String, within: () -> View? = { activity.window.decorView }) {
        var target: View? = null
        AppDriver.waitUntil("'$text' on ${activity.javaClass.simpleName}") {
            layOut(activity)
            target = within()?.let { shown(it, text) }
            target != null
        }
        // Climbs from the text to the first ancestor with a click listener or sitting directly in
        // an AdapterView; the text itself counts too. If neither exists, first throws.
        val row = generateSequence(target) { it.parent as? View }.first { it.hasOnClickListeners() || it.parent is AdapterView<*> }
        val list = row.parent as? AdapterView<*>
        // A row with no listener of its own is clicked through its AdapterView at its position, so
        // the list's item listener fires.
        if (list != null && !row.hasOnClickListeners()) list.performItemClick(row, list.getPositionForView(row), 0) else row.performClick()
        AppDriver.settle(200)
    }

    /** Whether the row of `name` shows the "done" mark. */
    private fun markedDone(activity: Activity, name: String): Boolean =
            generateSequence(shown(activity.window.decorView, name)) { it.parent as? View }.mapNotNull { it.findViewById<View>(R.id.courseware_unit_text_item_have_done) }.firstOrNull()?.isShown == true

    /** The list row that shows `title`. */
    private fun row(activity: Activity, title: String): View? =
            generateSequence(shown(activity.window.decorView, title)) { it.parent as? View }.firstOrNull { it.parent is RecyclerView }
}
