/*
 * Drives the student errorbag tab under Robolectric against a fresh StandInServer for each test.
 * It covers the three tabs of counts, switching textbook and subject, the record pages, removing a
 * question, building redo and strengthen exams, and how non-members and expired members are kept
 * out. Screens are found by text. find walks the visible views depth-first, waitFor polls until a
 * text shows, and row and tap climb from that text to its list row or clickable view. Started
 * screens are taken with AppDriver.follow, and results between activities are passed by hand with
 * receiveResult.
 */
package com.ll100.leaf.jobs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import android.support.v13.app.FragmentPagerAdapter
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.model.Exam
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.account.StudentMemberExpiredActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.student_errorbag.ErrorbagContainerFragment
import com.ll100.leaf.ui.student_errorbag.RecordPageActivity
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StudentErrorbagTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun theOverviewCountsTheWrongQuestionsByUnitTextbookAndCategory() {
        val (_, errorbag) = openErrorbag("student", "student123")
        // A row's texts are its name followed by its wrong-question count.
        assertEquals(listOf("Unit 1 Good morning!", "2"), rowTexts(errorbag.view!!, "Unit 1 Good morning!"))
        // Tab 1 counts by textbook and tab 2 by question category; each loads when first shown, so
        // it is waited for.
        errorbag.viewPager.currentItem = 1
        assertEquals(listOf("Unit 1 单元测试", "2"), rowTexts(waitFor(errorbag.view!!, "Unit 1 单元测试"), "Unit 1 单元测试"))
        errorbag.viewPager.currentItem = 2
        assertEquals(listOf("单项选择", "2"), rowTexts(waitFor(errorbag.view!!, "单项选择"), "单项选择"))
    }

    @Test
    fun anotherTextbookFromThePickerOrAnotherSubjectShowsItsOwnErrorbag() {
        val (main, errorbag) = openErrorbag("student", "student123")
        errorbag.toolbarGrade.performClick()
        val picker = AppDriver.follow<SchoolbookActivity>()
        picker.viewPager.currentItem = 1
        // On the picker's second page, the textbook is tapped inside the publisher's row.
        tap(row(waitFor(picker.viewPager, "外研版"), "外研版"), "七年级上册")
        // Picking a textbook finishes the picker right away.
        assertTrue(picker.isFinishing)
        // The picker's result is handed to the main activity by hand, which then reloads the
        // errorbag for the new textbook.
        shadowOf(main).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor(errorbag.view!!, "外研版英语")
        // A textbook with no records shows the empty-errorbag message.
        waitFor(errorbag.view!!, "错题袋里还没有错题")
        // Choosing another subject in the toolbar spinner loads that subject's textbook.
        errorbag.toolBarSubject.setSelection(1)
        waitFor(errorbag.view!!, "统编版语文")
    }

    @Test
    fun browsingAUnitShowsEachWrongQuestionWithTheAnswersTheExplanationAndTheMedia() {
        val (_, errorbag) = openErrorbag("student", "student123")
        tap(errorbag.view!!, "Unit 1 Good morning!")
        val page = AppDriver.follow<RecordPageActivity>()
        val first = waitFor(page.viewPager, "Who")
        // Skipping the first text, the header shows the unit name and position "1 / 2" of its two
        // wrong questions.
        assertEquals(listOf("Unit 1 Good morning!", "1", "/", "2"), AppDriver.texts(page).drop(1).take(4))
        // Opening the explanation reveals the explanation text and the right answer.
        tap(first, "打开题目详解")
        waitFor(page.viewPager, "询问名字用 What。")
        waitFor(page.viewPager, "What")
        page.viewPager.currentItem = 1
        waitFor(page.viewPager, "The man likes tea.")
        // Paging to the second question updates the current number to 2.
        assertEquals("2", page.currentNumTextView.text.toString())
        assertTrue(AppDriver.texts(page.viewPager).contains("音频来源"))
    }

    @Test
    fun theRecordPageRestoredAfterTheProcessWasStoppedShowsItsQuestionAgain() {
        val (_, errorbag) = openErrorbag("student", "student123")
        tap(errorbag.view!!, "Unit 1 Good morning!")
        val intent = AppDriver.follow<RecordPageActivity>().intent
        val saved = Bundle()
        // The state is saved from a fresh instance only after its question has shown, so the
        // bundle holds a loaded page.
        Robolectric.buildActivity(RecordPageActivity::class.java, intent).setup().also { waitFor(it.get().viewPager, "Who") }.saveInstanceState(saved)
        // A new instance built from that bundle, as after the process was stopped, must load and
        // show the question again.
        waitFor(Robolectric.buildActivity(RecordPageActivity::class.java, intent).setup(saved).get().viewPager, "Who")
    }

    @Test
    fun aQuestionRemovedFromTheErrorbagLeavesTheCounts() {
        val (_, errorbag) = openErrorbag("student", "student123")
        tap(errorbag.view!!, "Unit 1 Good morning!")
        val page = AppDriver.follow<RecordPageActivity>()
        val first = waitFor(page.viewPager, "Who")
        // Removal asks for confirmation first; the question is then marked as removed in place.
        first.findViewById<View>(R.id.record_detail_remove_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(first, "已移出")
        page.finish()
        errorbag.viewPager.currentItem = 0
        (errorbag.viewPager.adapter as FragmentPagerAdapter).getItem(0).let { it as SwipeRefreshLayout.OnRefreshListener }.onRefresh()
        // The refreshed overview must drop the unit's count from 2 to 1.
        AppDriver.waitUntil("the count to drop") { rowTexts(errorbag.view!!, "Unit 1 Good morning!") == listOf("Unit 1 Good morning!", "1") }
    }

    @Test
    fun redoFromTheSyncTabOpensTheExamBuiltFromTheChosenUnitsRecords() {
        val (_, errorbag) = openErrorbag("student", "student123")
        // On the sync tab, redo opens the unit picker in redo mode.
        errorbag.redoFloatingActionButton.performClick()
        val select = AppDriver.follow<SelectQuestionContainerActivity>()
        tap(waitFor(select.viewPager, "Unit 1 Good morning!"), "Unit 1 Good morning!")
        submit(select)
        // The built exam reaches the exam screen as a serializable extra.
        val exam = AppDriver.follow<ExamPageActivity>().intent.getSerializableExtra("exam") as Exam
        assertEquals("ErrorbagRedoExam", exam.type.name)
        // Question ids in the order the server built the exam.
        assertEquals(listOf(4L, 2L), exam.quiz.questions.map { it.id })
    }

    @Test
    fun theComprehensiveAndTypeTabsAndTheRecordPageBuildStrengthenExamsFromTheirOwnChoice() {
        val (_, errorbag) = openErrorbag("student", "student123")
        // Pairs of picker tab index and the row chosen on it. Both choices give the same two
        // questions.
        for ((tab, choice) in listOf(1 to "Unit 1 单元测试", 2 to "单项选择")) {
            errorbag.strengthenFloatingActionButton.performClick()
            val select = AppDriver.follow<SelectQuestionContainerActivity>()
            select.viewPager.currentItem = tab
            tap(waitFor(select.viewPager, choice), choice)
            submit(select)
            val exam = AppDriver.follow<ExamPageActivity>().intent.getSerializableExtra("exam") as Exam
            assertEquals("ErrorbagStrengthenExam", exam.type.name)
            // Sorted, so the check does not depend on the order of the questions.
            assertEquals(listOf(1L, 7L), exam.quiz.questions.map { it.id }.sorted())
        }
        // The strengthen button on a record page builds an exam titled after that unit.
        tap(errorbag.view!!, "Unit 1 Good morning!")
        val page = AppDriver.follow<RecordPageActivity>()
        page.strengthenFloatingActionButton.performClick()
        val exam = AppDriver.follow<ExamPageActivity>().intent.getSerializableExtra("exam") as Exam
        assertEquals("Unit 1 Good morning!", exam.headingTitle)
    }

    @Test
    fun aUnitWithoutWrongQuestionsGetsTheServersRefusalShown() {
        val (_, errorbag) = openErrorbag("student", "student123")
        errorbag.redoFloatingActionButton.performClick()
        val select = AppDriver.follow<SelectQuestionContainerActivity>()
        tap(waitFor(select.viewPager, "Unit 2 My family"), "Unit 2 My family")
        submit(select)
        AppDriver.waitUntil("the refusal") { alertText().contains("没有可以练习的错题") }
        // Drains every activity started so far; none may be the exam screen.
        assertNull(generateSequence { AppDriver.nextStarted() }.firstOrNull { it.component!!.className == ExamPageActivity::class.java.name })
    }

    @Test
    fun aNeverSubscribedStudentIsSentToTheExpiredScreenAndKeptOut() {
        val (main, errorbag) = openErrorbag("student2", "student234")
        // A never-subscribed student is sent straight to the expired screen when the errorbag
        // opens.
        AppDriver.follow<StudentMemberExpiredActivity>()
        assertTrue(AppDriver.texts(errorbag.vipWarningView).contains("您还尚未购买会员，无法使用此课件"))
        assertKeptOut(main, errorbag)
    }

    @Test
    fun anExpiredStudentHasTheButtonsOffAndTheRecordsClosed() {
        val (main, errorbag) = openErrorbag("student3", "student345")
        assertTrue(AppDriver.texts(errorbag.vipWarningView).contains("您的会员已到期, 请进行续费"))
        assertTrue(AppDriver.alerts().contains("会员已过期,请续费会员"))
        assertKeptOut(main, errorbag)
        // Unlike a never-subscribed student, an expired one is only warned and never sent to the
        // expired screen.
        assertNull(generateSequence { AppDriver.nextStarted() }.firstOrNull { it.component!!.className == StudentMemberExpiredActivity::class.java.name })
    }

    @Test
    fun theServerRefusesAnErrorbagExamToANonMember() {
        val (main, _) = openErrorbag("student2", "student234")
        // Fetches schoolbook 1 from the API and opens the picker directly, going round the UI
        // checks. The refusal therefore has to come from the server.
        val schoolbook = main.apiComponent.invoke(SchoolbookRequest().apply { buildMultipartBuilder().withSchoolbookId(1) }).blockingFirst()
        val select = AppDriver.start<SelectQuestionContainerActivity>(Intent(main, SelectQuestionContainerActivity::class.java)
                .putExtra("schoolbook", schoolbook).putExtra("type", "redo"))
        tap(waitFor(select.viewPager, "Unit 1 Good morning!"), "Unit 1 Good morning!")
        submit(select)
        AppDriver.waitUntil("the refusal") { AppDriver.alerts().any { "您必须购买会员才能继续使用!" in it } }
        assertNull(generateSequence { AppDriver.nextStarted() }.firstOrNull { it.component!!.className == ExamPageActivity::class.java.name })
    }

    private fun assertKeptOut(main: StudentMainActivity, errorbag: ErrorbagContainerFragment) {
        // Empties the started-activity queue so the final check only sees what the three taps
        // start.
        generateSequence { AppDriver.nextStarted() }.toList()
        errorbag.redoFloatingActionButton.performClick()
        errorbag.strengthenFloatingActionButton.performClick()
        tap(errorbag.view!!, "Unit 1 Good morning!")
        AppDriver.settle(300)
        // Each tap shows the expired alert, and none of them starts a screen.
        assertTrue(AppDriver.alerts().contains("会员已过期, 请续费会员!"))
        assertNull(AppDriver.nextStarted())
    }

    private fun openErrorbag(login: String, password: String): Pair<StudentMainActivity, ErrorbagContainerFragment> {
        val main = AppDriver.login<StudentMainActivity>(login, password)
        // Page 2 of the main pager is the errorbag; it is ready once the first unit shows.
        main.viewPager.currentItem = 2
        val errorbag = main.fragmentManager.fragments.first { it is ErrorbagContainerFragment } as ErrorbagContainerFragment
        waitFor(errorbag.view!!, "Unit 1 Good morning!")
        return main to errorbag
    }

    private fun submit(select: SelectQuestionContainerActivity) {
        // The submit button lives on the picker tab that is on screen.
        val tab = (select.viewPager.adapter as FragmentStatePagerAdapter).getItem(select.viewPager.currentItem)
        tab.view!!.findViewById<View>(R.id.fab_submit).performClick()
    }

    /** The messages of the alerts shown so far, the latest last (progress dialogs left out). */

    private fun alertText(): String = AppDriver.alerts().lastOrNull() ?: ""

    /**
     * Depth-first in child order. Any view that is not VISIBLE is skipped along with everything
     * under it, so hidden pages and collapsed parts never match.
     */
    private fun find(root: View, text: String): TextView? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun waitFor(root: View, text: String): View {
        // Polls until the text shows somewhere under root.
        AppDriver.waitUntil("\"$text\" to show") { find(root, text) != null }
        // Returns root itself, not the match, so calls can chain another search or tap inside it.
        return root
    }

    /** The row of a list that shows this text: the child of the RecyclerView or list that holds it. */
    private fun row(root: View, text: String): View {
        // Climbs from the text until its parent is a RecyclerView or AdapterView. That child is
        // the row.
        var v: View = find(root, text) ?: throw AssertionError("no row showing $text")
        while (v.parent !is RecyclerView && v.parent !is AdapterView<*>) v = v.parent as View
        return v
    }

    private fun rowTexts(root: View, text: String) = AppDriver.texts(row(root, text))

    /**
     * Clicks the text itself if it has a listener. Otherwise it climbs to the first ancestor with
     * one, or to the row. An AdapterView row is clicked through performItemClick at its own
     * position, because its click is handled by the list.
     */
    private fun tap(root: View, text: String) {
        val found = find(root, text) ?: throw AssertionError("no \"$text\" showing")
        if (found.hasOnClickListeners()) {
            found.performClick()
            return
        }
        var v: View = found
        while (!v.hasOnClickListeners() && v.parent !is RecyclerView && v.parent !is AdapterView<*>) v = v.parent as View
        val parent = v.parent
        if (parent is AdapterView<*>) parent.performItemClick(v, parent.getPositionForView(v), 0) else v.performClick()
    }
}
