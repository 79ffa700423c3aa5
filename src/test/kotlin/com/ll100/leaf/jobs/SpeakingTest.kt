/*
 * Exercises the speaking homework screens and the speaking questions inside papers under
 * Robolectric, with a fresh StandInServer for each test. Setup grants the recording and storage
 * permissions and makes every media file report a 2000 ms length. The tests act like a student:
 * they read the prompt text, click the control button and move the main looper's clock forward
 * with passTime. readThrough and speak are polling loops, where each pass reacts to the prompt on
 * screen and waitUntil repeats them until the finished prompt shows. openHomework must run first,
 * because it fills the list and pageData fields that open() and the assertions read.
 */
package com.ll100.leaf.jobs

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.student_homework.HomeworkListFragment
import com.ll100.leaf.ui.student_homework.HomeworkSpeakableActivity
import com.ll100.leaf.ui.student_homework.TestPaperActivity as HomeworkPaperActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestableController
import com.ll100.leaf.ui.teacher_homework.RepeatTextActivity
import com.ll100.leaf.ui.teacher_homework.SpeechTextActivity
import com.ll100.leaf.ui.student_study.StudentStudyFragment
import com.ll100.leaf.ui.student_study.TestPaperActivity as StudyTestPaperActivity
import com.ll100.leaf.ui.student_study.TextbookByUnitContainerActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.math.BigDecimal
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeakingTest {
    private lateinit var server: StandInServer
    /**
     * This is the data the web page got on its init call. The tests check it for what the server
     * allowed this student, such as markable and entries.
     */
    private lateinit var pageData: JSONObject
    /**
     * Set by homeworkList through openHomework; open() searches its rows, so it only works after a
     * login.
     */
    private lateinit var list: HomeworkListFragment

    @Before
    fun startServer() {
        server = StandInServer().start()
        // MediaInfo(2000, 0) gives every player a 2000 ms duration and no preparation delay. The
        // playback test relies on this when it expects progress after 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Each player gets a data source as soon as it is created, so the media info above applies
        // to it.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.doSetDataSource(DataSource.toDataSource("none")) }
        // Granted up front so recording never stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE)
        // FFmpeg.getInstance keeps its first instance for the whole run: cleared, the library checks the app's flags again here
        FFmpeg::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun theRepeatTextHomeworkIsPlayedRecordedScoredAndUploaded() {
        val screen = openHomework("student", "student123", "Unit 1 课文跟读", RepeatTextActivity::class.java)
        // A member's page data is markable, so scores are shown. The non-member test asserts the
        // opposite.
        assertTrue(pageData.getBoolean("markable"))
        // The stand-in recorder hears silence, so each sentence fails and unlocks "next" only on its second try.
        assertEquals(3, readThrough(screen))
        submit(screen)
        // One saved entry for each of the three sentences read.
        assertEquals(3, screen.currentState!!.entries.size)
        assertTrue(AppDriver.texts(screen.headerView).any { it.startsWith("得分 ") })
        // The dialog shown after submitting names the homework.
        assertTrue(AppDriver.texts(AppDriver.latestDialog()!!.window!!.decorView).contains("Unit 1 课文跟读"))
    }

    @Test
    fun theSpeechTextHomeworkIsRecordedScoredAndUploadedAndAnotherHomeworkOpensAfter() {
        val screen = openHomework("student", "student123", "Unit 1 课文朗读", SpeechTextActivity::class.java)
        assertEquals(3, readThrough(screen))
        submit(screen)
        assertEquals(3, screen.currentState!!.entries.size)
        // After submitting, the screen switches to playing back the recordings and shows the play
        // prompt.
        assertEquals("点击按钮播放录音", prompt(screen))
        // Tapped, the reference audio plays once prepared, when the button comes back; a second in is half the stand-in's 2 s.
        val progress = screen.findViewById<ProgressBar>(R.id.repeat_text_monitor_progress)
        control(screen).performClick()
        // The control is disabled while the reference audio prepares and comes back enabled once
        // it can play.
        AppDriver.waitUntil("the reference audio to be prepared") { control(screen).isEnabled }
        passTime(1000)
        AppDriver.waitUntil("the progress bar to move") { progress.progress > 0 }
        // Progress must be strictly between 0 and 100. Example: 1000 ms into the 2000 ms audio is
        // about half, which shows playback runs but has not ended.
        assertTrue("progress ${progress.progress}", progress.progress < 100)
        screen.onBackPressed()
        // Back on the homework list, the next homework is a paper and opens the paper screen.
        open("Unit 1 单元测试")
        AppDriver.follow<HomeworkPaperActivity>()
    }

    @Test
    fun aNonMemberReadsWithoutScoreDetails() {
        val screen = openHomework("student2", "student234", "Unit 1 课文跟读", RepeatTextActivity::class.java)
        // A non-member's page data is neither markable nor carries entries.
        assertFalse(pageData.getBoolean("markable") || pageData.has("entries"))
        AppDriver.waitUntil("the start panel") { prompt(screen) == "点击按钮开始作业" }
        // The start panel shows the no-membership notice instead of score details.
        assertTrue(AppDriver.texts(screen).contains("尚未购买会员，无法查看分数详情"))
    }

    @Test
    fun aSpeakingQuestionOfAPaperIsRecordedAndRecognized() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        val list = homeworkList(main)
        // The first card's inner ListView of homework rows; row 0 is the paper clicked next.
        val rows = list.recyclerView.getChildAt(0).findViewById<ListView>(R.id.workathon_card_list_view)
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        val paper = AppDriver.follow<HomeworkPaperActivity>()
        AppDriver.waitUntil("the paper") { paper.testPaper != null && !paper.swipeRefreshLayout.isRefreshing }
        paper.headerView.startButton.performClick()
        // Silence is recognised as empty text, but the recording file is still kept at the path
        // stored as the answer's audio URL.
        val answer = speak(AppDriver.follow(), 6)
        assertEquals("", answer.answerText)
        assertTrue(File(answer.answerAudioUrl!!).exists())
    }

    @Test
    fun aSpokenAnswerToADialogQuestionIsScoredFromItsRecordingAndGradedByTheServer() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        // Reached through the study tab's practice entry rather than the homework list.
        tap(main.fragmentManager.fragments.filterIsInstance<StudentStudyFragment>().first().view!!, "同步练习")
        tap(AppDriver.follow<TextbookByUnitContainerActivity>().window.decorView, "Unit 2 单元测试")
        val paper = AppDriver.follow<StudyTestPaperActivity>()
        AppDriver.waitUntil("the paper") { paper.headerView.answerButton.isEnabled }
        paper.headerView.answerButton.performClick()
        val answering = AppDriver.follow<TestPaperPageActivity>()
        // The loud tone written by voice() scores a full 1.00 match rate.
        assertEquals(BigDecimal("1.00"), speak(answering, 9, voiced = true).answerMatchRate)
        // The last page holds the preview with the submit button.
        answering.viewPager.currentItem = answering.viewPager.adapter!!.count - 1
        AppDriver.settle(500)
        AppDriver.aSecondLater()
        answering.findViewById<View>(R.id.preview_submit_button).performClick()
        confirm()
        AppDriver.waitUntil("the answers to be submitted") { answering.isFinishing }
        // The started-activity result is not routed back here, so the answering screen's result is
        // handed to the paper by hand. The paper then reloads the graded sheet.
        val request = shadowOf(paper).nextStartedActivityForResult
        shadowOf(paper).receiveResult(request.intent, shadowOf(answering).resultCode, shadowOf(answering).resultIntent)
        // The score shown here is the server's grading of the whole sheet, not only the spoken
        // answer.
        AppDriver.waitUntil("the sheet's score") { paper.headerView.scoreTextView.text.toString() == "得分 5.0 / 15" }
    }

    /**
     * Plays, records and has scored the first speaking page of the paper, as a student does; gives the answer to `question`.
     * The stand-in recorder hears silence; a `voiced` answer is a loud tone written over the recording as it stops.
     */
    private fun speak(answering: TestPaperPageActivity, question: Long, voiced: Boolean = false): QuestionAnswer {
        // The sequence is lazy, so it stops at the first page whose object is a
        // TestableController. That is the speaking page. Each page is made current and settled so
        // its views exist.
        val speaking = (0 until answering.viewPager.adapter!!.count).asSequence().map { position ->
            answering.viewPager.currentItem = position
            answering.viewPager.adapter!!.instantiateItem(answering.viewPager, position).also { AppDriver.settle(300) }
        }.filterIsInstance<TestableController>().first()
        val panel = speaking.questionSpeakablePanel
        // Each pass handles the prompt shown. It starts playback, waits one second of recording
        // before stopping it (and voices the file if asked), or otherwise advances 100 ms. It ends
        // on the completed prompt.
        AppDriver.waitUntil("the answer to be recognized", 60000) {
            when (panel.evaluatorPrompt.text.toString()) {
                "点击按钮开始播放" -> panel.evaluatorControlButton.performClick()
                "正在录音" -> { passTime(1000); panel.evaluatorControlButton.performClick(); if (voiced) voice(answering.settings.recordingDir) }
                else -> passTime(100)
            }
            panel.evaluatorPrompt.text.toString() == "该题目已完成"
        }
        // single() fails unless exactly one answer belongs to that question id.
        return answering.presenter.answerMap.values.single { it.questionId == question }
    }

    /** A square wave of ±8192 over each 16-bit WAV recording in `dir`, past its 44-byte header. */
    private fun voice(dir: File) = dir.listFiles { file -> file.extension == "wav" }!!.forEach { wav ->
        wav.writeBytes(wav.readBytes().also { bytes -> for (i in 45 until bytes.size step 2) bytes[i] = if (i / 64 % 2 == 0) 0x20 else 0xE0.toByte() })
    }

    private fun confirm() {
        // Waits for a dialog that is both showing and has a positive button, since an earlier
        // dialog may still be the latest.
        AppDriver.waitUntil("the confirm dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && it.getButton(DialogInterface.BUTTON_POSITIVE) != null } == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Taps, as a finger would, the row showing `text` within `root`. */
    private fun tap(root: View, text: String) {
        var row: View? = null
        AppDriver.waitUntil("'$text'") {
            // Lays out the whole window at 1080×1920 before every search, so rows loaded since the
            // last pass exist and isShown is current.
            root.rootView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920) }
            // Takes the first visible TextView with exactly this text, then climbs its parents to
            // the first one with a click listener, which is the tappable row.
            row = AppDriver.views(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }
                    ?.let { shown -> generateSequence(shown) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
            // A text that shows but has no clickable ancestor counts as not found yet, so the wait
            // goes on.
            row != null
        }
        row!!.performClick()
    }

    private fun homeworkList(main: StudentMainActivity): HomeworkListFragment {
        // Page 0 of the main pager is the homework container, and page 0 of its inner pager is the
        // list. Both are obtained through instantiateItem without swiping.
        val container = main.viewPager.adapter!!.instantiateItem(main.viewPager, 0) as HomeworkContainerFragment
        val list = container.viewPager.adapter!!.instantiateItem(container.viewPager, 0) as HomeworkListFragment
        // Waits until data has arrived and the refresh spinner has stopped, so the list is final.
        AppDriver.waitUntil("the homework list") { list.workathonerRecycleAdapter.data.isNotEmpty() && !list.swipeRefreshLayout.isRefreshing }
        // A 4000 px tall layout lets every card and its inner list lay out its rows for open() to
        // find.
        list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.recyclerView.layout(0, 0, 1080, 4000)
        return list
    }

    private fun <T : HomeworkSpeakableActivity> openHomework(login: String, password: String, name: String, type: Class<T>): T {
        list = homeworkList(AppDriver.login<StudentMainActivity>(login, password))
        open(name)
        val screen = AppDriver.follow(type)
        // The lambda turns the init data into the sentence list that segments() builds from the
        // unit text.
        pageData = AppDriver.answerPage(screen, "repeat_text_page.init") { segments(it) }
        return screen
    }

    /** Taps the homework `name` in the list. */
    private fun open(name: String) {
        val rows = AppDriver.views(list.recyclerView).filterIsInstance<ListView>().first()
        // first() throws if no row of the first inner list shows the name.
        val row = (0 until rows.childCount).first { AppDriver.texts(rows.getChildAt(it)).contains(name) }
        rows.performItemClick(rows.getChildAt(row), row, 0)
    }

    /** Goes through every sentence as a student would, until the submit panel; gives how many reads were retried. */
    private fun readThrough(screen: Activity): Int {
        // Counts the scored prompts whose control stayed disabled. Each such prompt means the
        // sentence had to be read again.
        var retries = 0
        AppDriver.waitUntil("every sentence read", 90000) {
            val prompt = prompt(screen)
            when {
                // Both the start prompt and the record-sentence prompt are answered by clicking
                // the control.
                prompt == "点击按钮开始作业" || prompt == "点击话筒开始跟读录音" -> control(screen).performClick()
                // Records for one second of looper time, then stops.
                prompt == "正在录音" -> { passTime(1000); control(screen).performClick() }
                // A score prompt with an enabled control has passed the sentence, so clicking
                // moves on to the next one.
                prompt.endsWith("分)") && control(screen).isEnabled -> control(screen).performClick()
                // The control stays disabled when the sentence failed. The left button retries it,
                // and the count goes up by one. Example: three sentences each failing once give 3.
                prompt.endsWith("分)") -> { retries++; screen.findViewById<View>(R.id.repeat_text_monitor_left).performClick() }
                else -> passTime(100)
            }
            // The all-read prompt is the submit panel, which ends the loop.
            prompt(screen).startsWith("已全部读完")
        }
        return retries
    }

    private fun submit(screen: Activity) {
        AppDriver.aSecondLater()
        control(screen).performClick()
        confirm()
        // After the upload, the page asks for init data again, now holding the saved entries.
        AppDriver.answerPage(screen, "repeat_text_page.init") { segments(it) }
    }

    private fun control(screen: Activity): View = screen.findViewById(R.id.repeat_text_monitor_control)

    /**
     * Returns an empty string when the prompt view is absent, so the equality and prefix checks
     * simply fail.
     */
    private fun prompt(screen: Activity) = screen.findViewById<TextView>(R.id.repeat_text_monitor_prompt)?.text?.toString() ?: ""

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due. Recording time
     * and playback progress only advance this way.
     */
    private fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The sentences the page (assets/index.html) finds in the unit text it is given. */
    private fun segments(data: JSONObject): String = JSONArray(Regex("<p data-position=\"(\\d+)\" data-time=\"([\\d.]+)\" data-duration=\"([\\d.]+)\">(.*?)</p>")
            .findAll(data.getJSONObject("unit_text").getString("content")).map { m ->
                JSONObject().put("position", m.groupValues[1]).put("time", m.groupValues[2].toDouble()).put("duration", m.groupValues[3].toDouble()).put("content", m.groupValues[4])
            }.toList()).toString()
}
