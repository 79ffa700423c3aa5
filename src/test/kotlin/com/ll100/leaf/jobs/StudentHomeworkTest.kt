/*
 * Robolectric tests drive the student app's screens against a StandInServer that is started before
 * each test and stopped after it. They cover the main screen and its notice, homework list paging,
 * answering, scoring and ranking of a test paper, reviewing answers, and the listening, reading
 * and read-aloud homeworks. Work done by other users, such as a teacher adding workathons or
 * another student handing in, goes straight to the server's HTTP API through asUser and handIn, so
 * it exists before the student's screens load it. Most helpers poll a condition with
 * AppDriver.waitUntil, lay out views at a fixed 1080-pixel width so lists create their rows, and
 * select pager pages by index. A child activity's result is handed back to the calling activity
 * with shadowOf(...).receiveResult.
 */
package com.ll100.leaf.jobs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Fragment
import android.content.DialogInterface
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.ListView
import com.github.mikephil.charting.charts.PieChart
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.StudentAnswerSheetFetchRequest
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.OptionItemView
import com.ll100.leaf.ui.common.testable.QuestionStatGridView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.student_homework.CoursewareFinishedDialog
import com.ll100.leaf.ui.student_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.student_homework.HomeworkListFragment
import com.ll100.leaf.ui.student_homework.HomeworkTestPaperDetailFragment
import com.ll100.leaf.ui.student_homework.HomeworkTestpaperRankFragment
import com.ll100.leaf.ui.student_homework.ListenTextActivity
import com.ll100.leaf.ui.student_homework.ReferenceActivity
import com.ll100.leaf.ui.student_homework.TestPaperActivity
import com.ll100.leaf.ui.student_homework.TestPaperFinishedDialog
import com.ll100.leaf.ui.student_homework.SpeakableFinishedDialog
import com.ll100.leaf.ui.student_me.StudentMeFragment
import com.ll100.leaf.ui.teacher_homework.SpeechTextActivity
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class StudentHomeworkTest {
    /**
     * Assigned in startServer before each test, so every test talks to a server it started itself.
     */
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
        // Every media source reports a duration of 2000 ms and no preparation delay, so playback
        // starts at once and ends after 2 s of looper time. The listening test relies on this when
        // it passes 2500 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The path is relative, so it resolves against the working directory, and the tests must run
     * from the module directory that holds src/main/assets.
     */
    private val settings = Properties().apply { File("src/main/assets/leaf.properties").inputStream().use { load(it) } }

    /** What another user does first, sent to the stand-in server as that user's app sends it. */
    private fun asUser(login: String, password: String, method: String, path: String, vararg fields: Pair<String, String>): Any {
        // Each call logs in again by posting the login and password to /v2/access_token with HTTP
        // Basic client credentials. It then sends the real request with the returned access_token
        // as a Bearer header.
        val client = OkHttpClient()
        val base = settings.getProperty("LEAF_API_BASE_URL")
        // JSONTokener.nextValue returns a JSONObject or a JSONArray, depending on the body, and
        // callers cast the result to whichever they expect. The `use` block closes the response.
        fun send(request: Request.Builder): Any = client.newCall(request.build()).execute().use { JSONTokener(it.body()!!.string()).nextValue() }
        fun form(vararg pairs: Pair<String, String>) = FormBody.Builder().apply { pairs.forEach { add(it.first, it.second) } }.build()
        val token = send(Request.Builder().url("$base/v2/access_token").post(form("login" to login, "password" to password))
                .header("Authorization", Credentials.basic(settings.getProperty("CLIENT_ID"), settings.getProperty("CLIENT_SECRET")))) as JSONObject
        // OkHttp refuses a request body on GET, so a GET sends none and ignores `fields`. Every
        // other method sends the fields as a form body.
        return send(Request.Builder().url(base + path).method(method, if (method == "GET") null else form(*fields))
                .header("Authorization", "Bearer " + token.getString("access_token")))
    }

    /** The student hands in the paper of `homework` with these answers, as HomeworkSubmitFragment sends them. */
    private fun handIn(login: String, password: String, homework: Long, vararg answers: Pair<Int, String>) {
        // The first call yields the homework paper, and its id names the answer sheet to post.
        // Each answer becomes a form field, for example `5 to "A"` becomes `i_5[answer_text]=A`,
        // and spent_time is fixed at 120.
        val paper = asUser(login, password, "POST", "/v2/students/homeworks/$homework/paper") as JSONObject
        asUser(login, password, "POST", "/v2/students/homework_papers/${paper.getLong("id")}/answer_sheet", "spent_time" to "120",
                *answers.map { "i_${it.first}[answer_text]" to it.second }.toTypedArray())
    }

    /**
     * Measuring with EXACTLY specs and then laying out makes list views create child views that
     * AppDriver.views can then find. A larger height, such as the 40000 used in job15, lays out
     * more rows at once.
     */
    private fun layOut(view: View, height: Int = 4000) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> page(pager: ViewPager, index: Int): T {
        // Setting currentItem first and then asking the adapter for the item at that index returns
        // the fragment for that page. The cast is unchecked, so T must match the page's real
        // fragment type.
        pager.currentItem = index
        val fragment = pager.adapter!!.instantiateItem(pager, index) as T
        AppDriver.waitUntil("page $index of the pager") { fragment.view != null }
        return fragment
    }

    /** The homework tab's "unfinished" (0) or "all" (1) list, once loaded. */
    private fun homeworkList(main: StudentMainActivity, index: Int): HomeworkListFragment {
        // Page 0 of the main pager is the homework tab, whose own pager holds the two lists. The
        // wait needs both loaded data and a finished refresh, so a list that is still refreshing
        // is not returned.
        val container = page<HomeworkContainerFragment>(main.viewPager, 0)
        val list = page<HomeworkListFragment>(container.viewPager, index)
        AppDriver.waitUntil("the homework list") { list.workathonerRecycleAdapter.data.isNotEmpty() && !list.swipeRefreshLayout.isRefreshing }
        return list
    }

    /** Taps the homework `name` on the first card of the unfinished list that holds it. */
    private inline fun <reified T : Activity> openHomework(main: StudentMainActivity, name: String): T {
        // The lists are nested, so the ListView found is the first one whose texts include `name`.
        // Its child row with that name is clicked with id 0, and AppDriver.follow returns the
        // activity that the click started, typed as T.
        val list = homeworkList(main, 0)
        layOut(list.recyclerView)
        val rows = AppDriver.views(list.recyclerView).filterIsInstance<ListView>().first { name in AppDriver.texts(it) }
        val row = (0 until rows.childCount).first { name in AppDriver.texts(rows.getChildAt(it)) }
        rows.performItemClick(rows.getChildAt(row), row, 0)
        return AppDriver.follow()
    }

    private fun student() = AppDriver.login<StudentMainActivity>("student", "student123")

    private fun shown(type: Class<out Dialog>): Dialog {
        // Only a dialog of `type` that is currently showing ends the wait. The one returned is the
        // last of that type in the shown list, which is the most recently shown.
        AppDriver.waitUntil("a ${type.simpleName}") { ShadowDialog.getShownDialogs().any { type.isInstance(it) && it.isShowing } }
        return ShadowDialog.getShownDialogs().last { type.isInstance(it) }
    }

    private fun alerted(message: String) = AppDriver.waitUntil("the alert \"$message\"") {
        // The message must match exactly. Before any alert exists the left side is null, so the
        // wait keeps polling.
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == message
    }

    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Advances the main looper's clock by `ms`, running any tasks posted to it that fall due
     * within that span.
     */
    private fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun job14_theMainScreenShowsTodaysNoticeOnceAndFourTabsEndingWithMe() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        // The first two texts in the dialog's window must be the notice's heading and its source.
        val notice = shown(NoticeDialog::class.java)
        assertEquals(listOf("欢迎使用", "系统"), AppDriver.texts(notice.window!!.decorView).take(2))
        notice.findViewById<Button>(R.id.notice_dialog_dismiss_button).performClick()
        // The dismiss button has to reach the server first. The test polls the account until it
        // reports exactly 1 unread notice.
        AppDriver.waitUntil("the notice marked read on the server") {
            main.executeRequest(AccountRequest().apply { buildMultipartBuilder() }).blockingFirst().studentExtra!!.unreadedNoticesCount == 1
        }
        // After the notice is read, showing today's notices again must not add a dialog. The count
        // of NoticeDialogs shown stays at the 1 from before.
        NoticeDialog.showTodaysNotices(main)
        AppDriver.settle(500)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is NoticeDialog })

        // The decor view is laid out so that the bottom navigation's labels exist as views.
        layOut(main.window.decorView)
        assertEquals(listOf("作业", "学习", "错题本", "我的"), AppDriver.texts(main.bottomNavigationViewEx))
        // Index 3 is the fourth tab, the "Me" page.
        val me = page<StudentMeFragment>(main.viewPager, 3)
        AppDriver.settle(200)
        val texts = AppDriver.texts(me.view!!)
        assertTrue(texts.toString(), texts.containsAll(listOf("李明", "ID: S0001", "七年级(1)班", "个人资料", "消息通知", "设置")))
        // At least one text ends in " 到期" (expiry); it is matched by suffix because the date
        // before it varies.
        assertTrue(texts.toString(), texts.any { it.endsWith(" 到期") })
    }

    @Test
    fun job15_theUnfinishedAndAllListsPageTenCardsAtATime() {
        // The teacher adds 10 more workathons for student 1, which fills the first page of each
        // list with 10 cards.
        repeat(10) {
            asUser("teacher", "teacher123", "POST", "/v2/teachers/1/workathons", "stage" to "home",
                    "homeworks_attributes[0][courseware_id]" to "102", "workathoners_attributes[0][student_id]" to "1")
        }
        // Handing in homework 6 is expected to remove its workathon from the unfinished list while
        // keeping it in the all list.
        handIn("student", "student123", 6, 5 to "A")
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        // Each list first shows 10 cards. Laying out 40000 pixels reaches the end, and the next
        // page then brings the unfinished list to 11 and the all list to 12.
        for ((index, expected) in listOf(0 to 11, 1 to 12)) {
            val list = homeworkList(main, index)
            assertEquals(10, list.workathonerRecycleAdapter.data.size)
            layOut(list.recyclerView, 40000)
            AppDriver.waitUntil("the next page") { list.workathonerRecycleAdapter.data.size == expected }
            // Workathon 2 must appear only in the all list (index 1).
            assertEquals(index == 1, list.workathonerRecycleAdapter.data.any { it.workathon!!.id == 2L })
        }
        val all = homeworkList(main, 1)
        layOut(all.recyclerView, 40000)
        // After the tall layout, child 11 is the twelfth and last card.
        val last = all.recyclerView.getChildAt(11)
        assertTrue(AppDriver.texts(last).containsAll(listOf("七年级(1)班", "张老师", "Unit 1 单元测试", "笔试")))
    }

    /** Opens the Unit 1 test from the homework list and starts answering it. */
    private fun startAnswering(main: StudentMainActivity): Pair<TestPaperActivity, TestPaperPageActivity> {
        // The paper must be loaded and not refreshing before its start button is tapped. The
        // answering screen that the tap starts is returned alongside the paper screen.
        val paper = openHomework<TestPaperActivity>(main, "Unit 1 单元测试")
        AppDriver.waitUntil("the paper") { paper.testPaper != null && !paper.swipeRefreshLayout.isRefreshing }
        paper.headerView.startButton.performClick()
        return paper to AppDriver.follow()
    }

    /** Answers "___ is your name?" with "What", on its page. */
    private fun chooseWhat(answering: TestPaperPageActivity) {
        // The page is found by the presenter's entries rather than a fixed index: the first page
        // holding entry 1007. The settle gives its options time to appear.
        val question = page<Fragment>(answering.viewPager, answering.presenter.pages.indexOfFirst { it.entries.any { e -> e.id == 1007L } })
        AppDriver.settle(300)
        AppDriver.views(question.view!!).first { it is OptionItemView && "What" in AppDriver.texts(it) }.performClick()
    }

    /** Taps submit on the summary, the last page. */
    private fun submit(answering: TestPaperPageActivity) {
        AppDriver.aSecondLater()
        // The summary is always the last page, pageCount - 1, and its submit button is looked up
        // there.
        page<Fragment>(answering.viewPager, answering.pageCount - 1).view!!.findViewById<View>(R.id.preview_submit_button).performClick()
    }

    /**
     * The badge count is read through reflection on the private field badgeNumber, because it has
     * no public getter here.
     */
    private fun homeworkBadge(main: StudentMainActivity) = main.homeworkBadge.javaClass.getDeclaredField("badgeNumber").apply { isAccessible = true }.getInt(main.homeworkBadge)

    @Test
    fun job16_aTestPaperIsAnsweredSubmittedAndScoredButNotHandedInBlank() {
        val main = student()
        // The badge starts at 6 unfinished homeworks.
        assertEquals(6, homeworkBadge(main))
        val (paper, answering) = startAnswering(main)
        // Submitting with nothing answered is refused with "不能交白卷". One answer is then given, and
        // the next submit only warns that 5 questions are unanswered.
        submit(answering)
        alerted("不能交白卷")
        chooseWhat(answering)
        submit(answering)
        alerted("您还有 5 题没有完成")
        confirm()
        AppDriver.waitUntil("the answer sheet handed back") { answering.isFinishing }
        // The answering screen's result code and intent are handed back to the paper screen by
        // hand, which triggers its result dialog.
        shadowOf(paper).receiveResult(answering.intent, shadowOf(answering).resultCode, shadowOf(answering).resultIntent)

        val result = shown(TestPaperFinishedDialog::class.java)
        // One correct answer worth 2 points out of 20 gives 2 / 20 = 10.0%.
        assertEquals("正确率 10.0%", (result as TestPaperFinishedDialog).scoreText.text.toString())
        assertTrue(AppDriver.texts(paper).contains("得分 2.0 / 20"))
        // The handed-in homework is no longer unfinished, so the badge drops from 6 to 5.
        assertEquals(5, homeworkBadge(main))
        // Fetching the answer sheet again confirms that the server also holds the score 2.0.
        val held = paper.executeRequest(StudentAnswerSheetFetchRequest().apply { buildMultipartBuilder().homeworkPaper(paper.homeworkPaper!!) }).blockingFirst()
        assertEquals(2.0, held.score.toDouble(), 0.0)
    }

    @Test
    fun aPaperHandedInFromAnotherDeviceIsRefusedAsARepeatSubmission() {
        val (_, answering) = startAnswering(student())
        chooseWhat(answering)
        // Homework 1 is handed in through the API while the same paper is open on screen. The
        // on-screen submit that follows must then be refused as a repeat, and the answering screen
        // must stay open.
        handIn("student", "student123", 1, 5 to "A")
        submit(answering)
        alerted("您还有 5 题没有完成")
        confirm()
        alerted("请不要重复提交数据.")
        assertFalse(answering.isFinishing)
    }

    @Test
    fun job17_theRankingListsTheClassByScore() {
        // The other student answers all five questions, while this student answers only question
        // 5. The assertions then expect this student (李明) to be ranked 2 of 2 finishers.
        handIn("student2", "student234", 1, 1 to "B", 2 to "T", 3 to "am", 4 to "is", 5 to "A")
        handIn("student", "student123", 1, 5 to "A")
        val paper = openHomework<TestPaperActivity>(student(), "Unit 1 单元测试")
        AppDriver.waitUntil("the paper's two pages") { paper.viewPager.adapter?.count == 2 }
        // Page 1 of the handed-in paper's pager is the ranking.
        val rank = page<HomeworkTestpaperRankFragment>(paper.viewPager, 1)
        AppDriver.waitUntil("the ranking") { rank.view != null && AppDriver.texts(rank.view!!).contains("1. 王芳") }
        assertEquals("2", rank.rankNumberTextView.text.toString())
        assertEquals("2", rank.finishedPeopleCountTextView.text.toString())
        assertEquals("2. 李明", rank.rank2NameTextView.text.toString())
    }

    @Test
    fun aPaperRestoredAfterARotationFetchesAgainWhenPulledToRefresh() {
        val opened = openHomework<TestPaperActivity>(student(), "Unit 1 单元测试")
        AppDriver.waitUntil("the paper") { opened.testPaper != null && !opened.swipeRefreshLayout.isRefreshing }
        // A second instance is built from the first one's intent, so that recreate() can imitate a
        // rotation on it.
        val controller = Robolectric.buildActivity(TestPaperActivity::class.java, opened.intent).setup()
        AppDriver.waitUntil("the paper before rotating") { controller.get().testPaper != null && !controller.get().swipeRefreshLayout.isRefreshing }
        val paper = controller.recreate().get()
        AppDriver.waitUntil("the restored paper") { paper.testPaper != null && !paper.swipeRefreshLayout.isRefreshing }
        val before = paper.testPaper
        paper.apply { swipeRefreshLayout.isRefreshing = true }.onRefresh()
        // The check uses identity (!==), so refreshing must store a newly fetched paper object,
        // not the one restored after the rotation.
        AppDriver.waitUntil("the paper fetched again") { paper.testPaper !== before && !paper.swipeRefreshLayout.isRefreshing }
    }

    /** Opens the handed-in paper's first question, as a tap on its grid does, once it shows the answer "A" chosen and marked wrong; gives its page's texts. */
    private fun review(paper: TestPaperActivity): Pair<TestPaperPageActivity, List<String>> {
        // A handed-in paper shows two pages, and page 0 holds the question grid. Its PieChart's
        // single-tap listener is called directly with a null event, which stands for the tap that
        // opens the review.
        AppDriver.waitUntil("the paper's two pages") { paper.viewPager.adapter?.count == 2 }
        val grid = AppDriver.views(page<HomeworkTestPaperDetailFragment>(paper.viewPager, 0).view!!).filterIsInstance<QuestionStatGridView>().first()
        layOut(grid)
        AppDriver.views(grid).filterIsInstance<PieChart>().first().onChartGestureListener.onChartSingleTapped(null)
        val review = AppDriver.follow<TestPaperPageActivity>()
        val question = page<Fragment>(review.viewPager, review.viewPager.currentItem)
        // Question 1 was answered "A", which is wrong, so the page must show 0.0 of 2.0 points,
        // and option A must use the wrong-answer background.
        AppDriver.waitUntil("the question's marks") { AppDriver.texts(question.view!!).contains("得分: 0.0 / 2.0   回答错误") }
        val chosen = AppDriver.views(question.view!!).filterIsInstance<OptionItemView>().first { it.optionTextView.text == "A" }
        assertEquals(R.drawable.choosed_bg_wrong, shadowOf(chosen.optionTextView.background).createdFromResId)
        return review to AppDriver.texts(question.view!!)
    }

    @Test
    fun job18_strengthenFromAHomeworkOpensAnExamWhileRedoAndTheCorrectAnswersWaitForTheTeacher() {
        // Answers are given to questions 1 and 5, and question 1 is wrong.
        handIn("student", "student123", 1, 1 to "A", 5 to "B")
        val main = student()
        val paper = openHomework<TestPaperActivity>(main, "Unit 1 单元测试")
        // Until the teacher allows it, the review hides the correct answer.
        assertFalse(review(paper).second.contains("正确答案"))
        val detail = page<HomeworkTestPaperDetailFragment>(paper.viewPager, 0)
        assertEquals(View.VISIBLE, detail.floatingDraggableActionMenu.visibility)
        detail.testPaperRedoButton.performClick()
        // Redo is refused because the homework is not yet marked, while strengthen still opens an
        // exam for the same unit.
        alerted("老师尚未批改作业，无法重做错题")
        detail.testPaperStrengthButton.performClick()
        val exam = AppDriver.follow<ExamPageActivity>()
        AppDriver.settle(500)
        assertTrue(AppDriver.texts(exam).contains("Unit 1 单元测试"))

        // Once the teacher allows the correct answers to be shown, the list is refreshed so that
        // the reopened paper carries the new setting. The review then shows both the correct
        // answer and its explanation.
        asUser("teacher", "teacher123", "PATCH", "/v2/teachers/homeworks/1/allow_display_correct", "allow_display_correct" to "true")
        homeworkList(main, 0).apply { swipeRefreshLayout.isRefreshing = true }.onRefresh()
        assertTrue(review(openHomework(main, "Unit 1 单元测试")).second.containsAll(listOf("正确答案", "答案详解")))
    }

    @Test
    fun aNonMemberIsRefusedRedoAndStrengthenAndIsNotShownCorrectAnswers() {
        // The correct answers are allowed first, so their absence below comes only from the
        // account not being a member.
        asUser("teacher", "teacher123", "PATCH", "/v2/teachers/homeworks/1/allow_display_correct", "allow_display_correct" to "true")
        handIn("student2", "student234", 1, 1 to "A", 5 to "B")
        val main = AppDriver.login<StudentMainActivity>("student2", "student234")
        val paper = openHomework<TestPaperActivity>(main, "Unit 1 单元测试")
        AppDriver.waitUntil("the paper's two pages") { paper.viewPager.adapter?.count == 2 }
        val detail = page<HomeworkTestPaperDetailFragment>(paper.viewPager, 0)
        detail.testPaperRedoButton.performClick()
        alerted("您必须购买会员才能继续使用！")
        // The first alert is dismissed before strengthen is tapped.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        detail.testPaperStrengthButton.performClick()
        alerted("您必须购买会员才能继续使用！")

        val (review, texts) = review(paper)
        assertEquals("您当前尚未开通会员，无法查看正确答案", review.finishedTextView.text.toString())
        assertFalse(texts.contains("正确答案") || texts.contains("答案详解"))

        val speech = openHomework<SpeechTextActivity>(main, "Unit 1 课文朗读")
        // The read-aloud page is still handed the sentences, but it is marked as not markable, and
        // the membership warning becomes visible.
        val page = AppDriver.answerPage(speech, "repeat_text_page.init") { segments(it) }
        assertEquals(false, page.getBoolean("markable"))
        AppDriver.waitUntil("the membership warning") { speech.vipWarningView.visibility == View.VISIBLE }
    }

    @Test
    fun job21_aReadAloudHomeworkIsRecordedScoredAndUploaded() {
        // Recording, storage and phone-state permissions are granted up front so that the
        // recording flow is not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val speech = openHomework<SpeechTextActivity>(student(), "Unit 1 课文朗读")
        // segments pulls each `<p data-position data-time data-duration>` paragraph out of the
        // unit text with a non-greedy match, giving one JSON object per paragraph. For example,
        // `<p data-position="3" data-time="1.5" data-duration="2.0">Hi</p>` becomes
        // {"position":"3","time":1.5,"duration":2.0,"content":"Hi"}. The length of that array is
        // the number of sentences to record.
        val sentences = JSONArray(segments(AppDriver.answerPage(speech, "repeat_text_page.init") { segments(it) })).length()
        step(speech, "点击按钮开始作业")
        control(speech).performClick()
        // For each sentence the test waits for the recording prompt, records for 1000 ms, and
        // stops with the same control. It then waits for a score ending in "分)" and moves on with
        // the right-hand button.
        repeat(sentences) {
            step(speech, "正在录音")
            passTime(1000)
            control(speech).performClick()
            // Each poll first advances the looper by 100 ms, so the scoring's delayed work can run
            // while the test waits.
            AppDriver.waitUntil("the sentence's score") { passTime(100); panelTexts(speech).any { it.endsWith("分)") } }
            speech.findViewById<View>(R.id.repeat_text_monitor_right).performClick()
        }
        step(speech, "已全部读完, 点击按钮提交")
        AppDriver.aSecondLater()
        control(speech).performClick()
        // Submitting asks for confirmation because an uploaded recording cannot be changed.
        alerted("上传后无法再次修改!")
        confirm()
        val result = shown(SpeakableFinishedDialog::class.java) as SpeakableFinishedDialog
        assertEquals("Unit 1 课文朗读", result.nameText.text.toString())
        // Read-aloud is homework 5 on the server.
        assertTrue(finishedOnServer(5))
    }

    private fun control(screen: Activity): View = screen.findViewById(R.id.repeat_text_monitor_control)

    private fun panelTexts(screen: Activity) = AppDriver.texts(screen.findViewById<View>(R.id.homework_repeat_text_monitor_container))

    private fun step(screen: Activity, prompt: String) = AppDriver.waitUntil("'$prompt'") { panelTexts(screen).contains(prompt) }

    /** The sentences the page (assets/index.html) finds in the unit text it is given. */
    private fun segments(data: JSONObject): String = JSONArray(Regex("<p data-position=\"(\\d+)\" data-time=\"([\\d.]+)\" data-duration=\"([\\d.]+)\">(.*?)</p>")
            .findAll(data.getJSONObject("unit_text").getString("content")).map { m ->
                JSONObject().put("position", m.groupValues[1]).put("time", m.groupValues[2].toDouble()).put("duration", m.groupValues[3].toDouble()).put("content", m.groupValues[4])
            }.toList()).toString()

    @Test
    fun job19_aListeningHomeworkIsPlayedToTheEndAndRecordedFinished() {
        val listening = openHomework<ListenTextActivity>(student(), "Unit 1 课文听力")
        // The page's init call gets an empty object; the audio comes from the activity.
        AppDriver.answerPage(listening, "unit_text_page.init") { "{}" }
        listening.headerView.controlButton.performClick()
        AppDriver.waitUntil("the audio playing") { listening.headerView.controlButton.text == "暂停" }
        AppDriver.aSecondLater()
        // 2500 ms is longer than the 2000 ms duration that every media source reports, so playback
        // reaches its end and the finished dialog appears.
        passTime(2500)
        val finished = shown(CoursewareFinishedDialog::class.java) as CoursewareFinishedDialog
        assertEquals("Unit 1 课文听力", finished.nameText.text.toString())
        assertTrue(listening.headerView.paperTextView.text.startsWith("已完成"))
        assertTrue(finishedOnServer(2))
    }

    @Test
    fun job20_aReadingHomeworkIsSubmittedAfterConfirming() {
        val reading = openHomework<ReferenceActivity>(student(), "Unit 1 拓展阅读")
        val data = AppDriver.answerPage(reading, "reference_page.init") { "{}" }
        // The data handed to the reading page must include the reference article's HTML.
        assertTrue(data.getJSONObject("reference").getString("content_html").contains("Helen and Frank"))
        AppDriver.aSecondLater()
        reading.submitButton.performClick()
        alerted("是否提交作业？")
        confirm()
        val finished = shown(CoursewareFinishedDialog::class.java) as CoursewareFinishedDialog
        assertEquals("Unit 1 拓展阅读", finished.nameText.text.toString())
        assertTrue(finishedOnServer(3))
    }

    /**
     * The check is always made as the "student" account. Every homework paper of every workathon
     * is flattened into one list, and the answer is true if any paper for `homework` has a
     * non-null finished_at.
     */
    private fun finishedOnServer(homework: Long): Boolean {
        val workathoners = asUser("student", "student123", "GET", "/v2/students/workathoners") as JSONArray
        return (0 until workathoners.length()).flatMap { w -> workathoners.getJSONObject(w).getJSONArray("homework_papers").let { p -> (0 until p.length()).map { p.getJSONObject(it) } } }
                .any { it.getLong("homework_id") == homework && !it.isNull("finished_at") }
    }
}
