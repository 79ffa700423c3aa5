package com.ll100.leaf.jobs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import com.github.clans.fab.FloatingActionButton
import com.ll100.bang_chinese.R
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.testable.OptionItemView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.student_study.ReferenceActivity
import com.ll100.leaf.ui.student_study.RepeatTextActivity
import com.ll100.leaf.ui.student_study.UnitTextActivity
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import com.ll100.leaf.ui.teacher_homework.PublishMainActivity
import com.ll100.leaf.ui.teacher_study.PublishByPartitionDialog
import com.ll100.leaf.ui.teacher_study.TeacherStudyFragment
import com.ll100.leaf.ui.teacher_study.TestPaperActivity
import com.ll100.leaf.ui.teacher_study.TextbookContainerActivity
import com.ll100.leaf.ui.teacher_study.TextbookUnitFragment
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

@RunWith(RobolectricTestRunner::class)
class TeacherStudyTest {
    /**
     * Assigned in startServer before every test and stopped in stopServer after it.
     */
    private lateinit var server: StandInServer
    /**
     * Lazy, so the login runs only when a test first touches main, which is after startServer has
     * started the server; the test that logs in as another teacher never touches it.
     */
    private val main by lazy { AppDriver.login<TeacherMainActivity>("teacher", "teacher123") }

    @Before
    fun startServer() {
        server = StandInServer().start()
        // Grants RECORD_AUDIO to the whole application before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun job46_theStudyTabShowsTheClassSchoolbookTextbooksAndBannerAndItsToolbarSwitchesSchoolbook() {
        // Found by type among the main activity's fragments; first() throws if no
        // TeacherStudyFragment is attached.
        val study = main.fragmentManager.fragments.filterIsInstance<TeacherStudyFragment>().first()
        // The layout is forced on every poll so that rows bound from the loaded data are measured
        // before their texts are read.
        AppDriver.waitUntil("the study tab's textbooks") { layOut(main); AppDriver.texts(study.view!!).contains("同步练习") }
        assertTrue(AppDriver.texts(study.view!!).containsAll(listOf("七年级上册", "人教版英语", "七年级(1)班", "同步", "同步练习", "课本原文", "课外阅读")))
        assertEquals(View.VISIBLE, study.bannerImage.visibility)

        study.toolbarGrade.performClick()
        val picker = AppDriver.follow<SchoolbookActivity>()
        // Moves the picker to its second page before the tap.
        picker.viewPager.currentItem = 1
        // Limits the tap to one list row: it climbs from the shown "外研版" label to the ancestor
        // whose parent is the RecyclerView, then taps "七年级上册" inside that row.
        tap(picker, "七年级上册") { generateSequence(shown(picker.window.decorView, "外研版")) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } }
        val request = shadowOf(main).nextStartedActivityForResult
        // Delivers the picker's result to main together with the request intent main started it
        // with; only then can the study tab switch edition.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        AppDriver.waitUntil("the study tab to show the other edition") { AppDriver.texts(study.view!!).contains("外研版英语") }
        AppDriver.settle(300)
        // The old edition's "同步练习" textbook must be gone after the switch, not merely joined by
        // the new edition.
        assertFalse(AppDriver.texts(study.view!!).contains("同步练习"))
    }

    @Test
    fun job47_eachTextbookShowsItsCoursewaresMarkedWhereHomeworkIsPublished() {
        val exercises = openTextbook("同步练习")
        AppDriver.waitUntil("the units' coursewares") { layOut(exercises); AppDriver.texts(exercises).contains("Unit 2 单元测试") }
        assertEquals(listOf("课件 3", "已布置 2"), listOf(exercises.coursewareCountTextView, exercises.publishedCountTextView).map { it.text.toString() })
        assertEquals(View.VISIBLE, published(exercises, "Unit 1 单元测试"))
        assertEquals(View.GONE, published(exercises, "Unit 2 单元测试"))
        // Publishes courseware 106 straight through the main activity's request call;
        // blockingFirst waits for the response so the refresh below sees the new homework.
        main.executeRequest(TeacherHomeworkTest.Form("/v2/teachers/1/workathons", "stage" to "home", "homeworks_attributes[0][courseware_id]" to "106", "workathoners_attributes[0][student_id]" to "1")).blockingFirst()
        // single() requires exactly one unit fragment in the container; calling onRefresh stands
        // in for a pull to refresh.
        exercises.fragmentManager.fragments.filterIsInstance<TextbookUnitFragment>().single().onRefresh()
        // runCatching is needed because published throws while no row for the name is found yet.
        AppDriver.waitUntil("Unit 2 单元测试 marked published after a pull to refresh") { layOut(exercises); runCatching { published(exercises, "Unit 2 单元测试") }.getOrNull() == View.VISIBLE }

        val texts = openTextbook("课本原文")
        AppDriver.waitUntil("the unit texts") { layOut(texts); AppDriver.texts(texts).contains("Unit 1 课文") }
        assertEquals("已布置 3", texts.publishedCountTextView.text.toString())
        assertEquals(View.VISIBLE, published(texts, "Unit 1 课文"))
        tap(texts, "Unit 1 课文")
        // Tapping a unit text opens a dialog whose items are expected in this order, each carrying
        // the published mark.
        assertEquals(listOf("听力 (已布置)", "跟读 (已布置)", "朗读 (已布置)"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })

        val readings = openTextbook("课外阅读")
        AppDriver.waitUntil("the coursewares") { layOut(readings); AppDriver.texts(readings).contains("My family 短文") }
        assertEquals("已布置 0", readings.publishedCountTextView.text.toString())
        assertEquals(View.GONE, published(readings, "My family 短文"))
    }

    @Test
    fun job47_aCoursewareOfATextbookOpensTheStudyScreenOfItsKind() {
        val readings = openTextbook("课外阅读")
        tap(readings, "My family 短文")
        val reference = AppDriver.follow<ReferenceActivity>()
        // The value answerPage returns for the page's init call must contain the passage text,
        // which shows the screen received the courseware content.
        assertTrue(AppDriver.answerPage(reference, "reference_page.init") { "null" }.toString().contains("This is my family"))

        val texts = openTextbook("课本原文")
        tap(texts, "Unit 1 课文")
        pick("听力 (已布置)")
        val listening = AppDriver.follow<UnitTextActivity>()
        assertTrue(AppDriver.answerPage(listening, "unit_text_page.init") { "null" }.toString().contains("Good morning, Helen!"))
    }

    @Test
    fun aMemberCoursewareStaysShutForTheTeacherWhoIsNoMember() {
        val texts = openTextbook("课本原文")
        tap(texts, "Unit 1 课文")
        pick("跟读 (已布置)")
        val repeat = AppDriver.follow<RepeatTextActivity>()
        AppDriver.answerPage(repeat, "repeat_text_page.init") { "[]" }
        // Waits until the warning title is filled in, because its text is set only after the page
        // init is answered.
        AppDriver.waitUntil("the start panel") { repeat.vipWarningView.warningTitleTextView.text.isNotEmpty() }
        assertEquals("您还尚未购买会员，无法使用此课件", repeat.vipWarningView.warningTitleTextView.text.toString())
        // A non-member teacher must not be able to start the evaluator.
        assertFalse(repeat.panelView.evaluatorControlButton.isEnabled)
    }

    @Test
    fun job48_aTestPaperPractisedIsSubmittedAndItsScoreShown() {
        val paper = openPaper()
        paper.headerView.answerButton.performClick()
        val answering = AppDriver.follow<TestPaperPageActivity>()
        // Opens the page holding entry 1007, found by searching each page's entries for that id.
        val question = page(answering, answering.presenter.pages.indexOfFirst { it.entries.any { e -> e.id == 1007L } })
        AppDriver.settle(300)
        // Answers the question by tapping the option view whose texts include "What".
        AppDriver.views(question.view!!).first { it is OptionItemView && "What" in AppDriver.texts(it) }.performClick()
        AppDriver.aSecondLater()
        // The submit button is found on the last page, so that page is opened first.
        page(answering, answering.pageCount - 1).view!!.findViewById<View>(R.id.preview_submit_button).performClick()
        // The message must match exactly, including the count of unanswered questions.
        AppDriver.waitUntil("the confirmation") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == "您还有 5 题没有完成" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // isFinishing shows the answering screen has set its result, so its result code and intent
        // can be handed back to the paper.
        AppDriver.waitUntil("the answer sheet handed back") { answering.isFinishing }
        shadowOf(paper).receiveResult(answering.intent, shadowOf(answering).resultCode, shadowOf(answering).resultIntent)
        assertEquals("得分 2.0 / 20", paper.headerView.scoreTextView.text.toString())
        // After submission the score replaces the answer button.
        assertEquals(View.GONE, paper.headerView.answerButton.visibility)
    }

    @Test
    fun job48_aTestPaperIsPublishedByThePartitionChosen() {
        val paper = openPaper()
        // isRefreshing is set to true before each refresh so the wait can see it turn false.
        // Running two refreshes lets the assertion below check that refreshing never adds a second
        // publish button.
        repeat(2) { paper.swipeRefreshLayout.isRefreshing = true; paper.onRefresh(); AppDriver.waitUntil("the paper refreshed") { !paper.swipeRefreshLayout.isRefreshing } }
        val publishButtons = AppDriver.views(paper.floatingActionMenu).filterIsInstance<FloatingActionButton>().filter { it.labelText == "布置作业" }
        assertEquals(1, publishButtons.size)
        publishButtons.first().performClick()
        val dialog = AppDriver.follow<PublishByPartitionDialog>()
        dialog.selectPartitionTextView.performClick()
        // The partition wheel is the first NumberPicker in the newest alert dialog.
        val wheel = AppDriver.views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).filterIsInstance<NumberPicker>().first()
        assertEquals(listOf("整张试卷", "听力", "笔试"), wheel.displayedValues.toList())
        // Position 2 of the displayed values is "笔试", which the label check below confirms.
        wheel.value = 2
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.settle(200)
        assertEquals("笔试", dialog.selectPartitionTextView.text.toString())
        dialog.confirmButton.performClick()
        // Handing back the dialog's result is what makes the paper open the class list.
        shadowOf(paper).receiveResult(dialog.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        val clazzes = AppDriver.follow<ClazzListActivity>()
        tap(clazzes, "七年级(1)班")
        val publish = AppDriver.follow<PublishMainActivity>()
        AppDriver.waitUntil("the chosen paper") { layOut(publish); AppDriver.texts(publish).contains("(人教版英语)Unit 1 单元测试") }
        assertTrue(AppDriver.texts(publish).contains("笔试"))
    }

    @Test
    fun aTeacherWithNoClassIsToldSo() {
        AppDriver.login<TeacherMainActivity>("teacher2", "teacher234")
        // A teacher with no class is shown this alert right after logging in.
        AppDriver.waitUntil("the alert") { "教师未加入班级" in AppDriver.alerts() }
    }

    private fun openTextbook(name: String): TextbookContainerActivity {
        tap(main, name)
        // The activity type is inferred from the return type.
        return AppDriver.follow()
    }

    private fun openPaper(): TestPaperActivity {
        val exercises = openTextbook("同步练习")
        tap(exercises, "Unit 1 单元测试")
        val paper = AppDriver.follow<TestPaperActivity>()
        // The paper counts as ready only once loading has stopped and the list has an adapter.
        AppDriver.waitUntil("the paper") { !paper.swipeRefreshLayout.isRefreshing && paper.recyclerView.adapter != null }
        return paper
    }

    private fun page(activity: TestPaperPageActivity, position: Int): Fragment {
        activity.viewPager.currentItem = position
        // instantiateItem is used to get the page's fragment; the settle lets its view be created
        // before callers dereference view!!.
        val fragment = activity.viewPager.adapter!!.instantiateItem(activity.viewPager, position) as Fragment
        AppDriver.settle(300)
        return fragment
    }

    /** Whether the row of `name` shows the "already published" mark. */
    private fun published(activity: Activity, name: String): Int {
        // Climbs from the shown label to the first ancestor that contains the published icon;
        // first() throws when none matches. The result is a View visibility constant, not a
        // boolean.
        val row = generateSequence(shown(activity.window.decorView, name)) { it.parent as? View }.first { it.findViewById<View>(R.id.courseware_unit_text_item_published) != null }
        return row.findViewById<ImageView>(R.id.courseware_unit_text_item_published).visibility
    }

    private fun pick(item: String) {
        // Comparing with true treats a missing dialog or a dialog without items as not ready yet.
        AppDriver.waitUntil("a dialog offering $item") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).items?.any { it.toString() == item } } == true }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Clicks the item by its index, the same way a finger would choose a list entry.
        dialog.clickOnItem(dialog.items.indexOfFirst { it.toString() == item })
        AppDriver.settle(200)
    }

    private fun layOut(activity: Activity) {
        val root = activity.window.decorView
        // Measures at a fixed exact 1080×1920 so the list views lay out and bind their rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /**
     * Takes the first TextView in traversal order whose text matches exactly; isShown excludes
     * views that are themselves invisible or sit inside a hidden ancestor.
     */
    private fun shown(root: View, text: String): View? = AppDriver.views(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    /** Taps, as a finger would, the text `text` within what `within` gives (the screen by default). */
    private fun tap(activity: Activity, text: String, within: () -> View? = { activity.window.decorView }) {
        // The lambda writes to target so the view found on the last successful poll can be used
        // after the wait.
        var target: View? = null
        AppDriver.waitUntil("'$text' on ${activity.javaClass.simpleName}") {
            layOut(activity)
            target = within()?.let { shown(it, text) }
            target != null
        }
        // Climbs to the first ancestor that has a click listener or is a direct child of an
        // AdapterView; first() throws if neither exists.
        val clickable = generateSequence(target) { it.parent as? View }.first { it.hasOnClickListeners() || it.parent is android.widget.AdapterView<*> }
        val list = clickable.parent as? android.widget.AdapterView<*>
        // A row of an AdapterView that has no listener of its own goes through performItemClick
        // with its position, so the list's item listener runs; any other view is simply clicked.
        if (list != null && !clickable.hasOnClickListeners()) list.performItemClick(clickable, list.getPositionForView(clickable), 0) else clickable.performClick()
        // Gives the tap's consequences, such as a started activity or an opened dialog, time to
        // happen before the caller inspects them.
        AppDriver.settle(200)
    }
}
