/*
 * Drives the student app end to end under Robolectric, with a fresh StandInServer started before
 * each test and stopped after it. One test redoes an errorbag exam, submits it and removes the
 * question it got right from the errorbag. The other answers a homework paper on option, blank,
 * written and photo pages, submits it, and then views the checked paper. Screens are reached by
 * clicking real views and taking the next activity from AppDriver.follow. The page helper makes a
 * ViewPager position current before taking its fragment, and layOut gives lists a fixed size so
 * they create their rows before views and find search them.
 */
package com.ll100.leaf.jobs

import android.app.AlertDialog
import android.Manifest
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.ListView
import com.github.mikephil.charting.charts.PieChart
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.ui.common.testable.AttachmentsView
import com.ll100.leaf.ui.common.testable.CharInputView
import com.ll100.leaf.ui.common.testable.ImageDistinctActivity
import com.ll100.leaf.ui.common.testable.InputFragment
import com.ll100.leaf.ui.common.testable.QuestionInputLayout
import com.ll100.leaf.ui.common.testable.QuestionSuiteDialog
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.student_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.student_homework.HomeworkListFragment
import com.ll100.leaf.ui.student_homework.HomeworkTestPaperDetailFragment
import com.ll100.leaf.ui.student_homework.TestPaperActivity as HomeworkPaperActivity
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File
import java.math.BigDecimal
import android.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.testable.AudioCell
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamResultActivity
import com.ll100.leaf.ui.common.testable.OptionListView
import com.ll100.leaf.ui.common.testable.TestablePageActivity
import com.ll100.leaf.ui.student_errorbag.ErrorbagContainerFragment
import com.ll100.leaf.ui.student_errorbag.RecordPageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PapersTest {
    /**
     * Assigned in startServer, so every test talks to its own freshly started server.
     */
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
        // Every MediaPlayer reports a 1000 ms duration and a zero preparation delay, so playback
        // finishes as soon as the clock has moved one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Each player is given a data source as it is created, and the provider above then
        // supplies its media info.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.doSetDataSource(DataSource.toDataSource("none")) }
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun anErrorbagExamIsAnsweredSubmittedAndItsMasteredQuestionLeavesTheErrorbag() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        // Tab 2 of the main pager holds the errorbag; its fragment is then looked up by type among
        // the attached fragments.
        main.viewPager.currentItem = 2
        val errorbag = main.fragmentManager.fragments.first { it is ErrorbagContainerFragment } as ErrorbagContainerFragment
        // waitFor hands back the same root once the unit row shows, so tap only searches a list
        // that has loaded.
        tap(waitFor(errorbag.view!!, "Unit 1 Good morning!"), "Unit 1 Good morning!")
        AppDriver.follow<RecordPageActivity>().redoFloatingActionButton.performClick()
        val exam = AppDriver.follow<ExamPageActivity>()
        // Only pages 0 and 2 are answered; the result screen is then expected to report one right
        // and one wrong.
        answer(page(exam, 0), "A")
        answer(page(exam, 2), "F")
        AppDriver.aSecondLater()
        // Page 3 is the last page here and carries the submit button.
        page(exam, 3).view!!.findViewById<View>(R.id.preview_submit_button).performClick()
        val result = AppDriver.follow<ExamResultActivity>()
        AppDriver.waitUntil("the result") { result.detailTextView.text.isNotEmpty() }
        assertEquals("您做对了 1 题, 做错了1 题", result.detailTextView.text.toString())
        result.removeButton.performClick()
        // Confirms the removal dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.waitUntil("the removal") { result.removeButton.text == "已移除" }
        // The result list must be laid out before its chart rows exist to be searched.
        layOut(result.recyclerView)
        // Calling the chart's gesture listener directly does what a tap on the last chart does,
        // which is to open the exam page on that question; the page reached at position 2 must
        // show the correct answer and its explanation.
        views(result.recyclerView).filterIsInstance<PieChart>().last().onChartGestureListener!!.onChartSingleTapped(null)
        val review = page(AppDriver.follow<ExamPageActivity>(), 2)
        AppDriver.waitUntil("the answer and its explanation") { AppDriver.texts(review.view!!).containsAll(listOf("正确答案", "答案详解")) }
        // The first chart opens the exam at question one: the counter reads 1 and the menu button
        // is visible.
        views(result.recyclerView).filterIsInstance<PieChart>().first().onChartGestureListener!!.onChartSingleTapped(null)
        val first = AppDriver.follow<ExamPageActivity>()
        AppDriver.waitUntil("the first question's page") { first.viewPager.adapter != null }
        assertEquals("1", first.findViewById<TextView>(R.id.homework_answer_currentCount).text.toString())
        assertEquals(View.VISIBLE, first.menuButton!!.visibility)
    }

    @Test
    fun aHomeworkPaperIsAnsweredOnEachKindOfPageWithAPhotoAndThenViewedChecked() {
        val app = RuntimeEnvironment.getApplication()
        // Camera and storage permissions are granted first, so the photo picker is not stopped by
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // A three-byte file written to the cache directory is set as MatisseActivity.pickedPaths;
        // the single attachment on question 5 asserted later comes from this file.
        MatisseActivity.pickedPaths = listOf(File(app.cacheDir, "answer.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path)
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        val paper = openHomeworkPaper(main)
        // Before the student presses start, an opened entry shows the preview-mode notice instead
        // of letting them answer.
        assertTrue(AppDriver.texts(openEntry(paper, 0)).contains("当前为预览模式, 无法答题."))
        paper.headerView.startButton.performClick()
        val answering = AppDriver.follow<TestPaperPageActivity>()
        // The request the paper started for a result is kept, so that the answering activity's
        // result can be delivered back to the paper after submission.
        val answeringStarted = shadowOf(paper).nextStartedActivityForResult
        answer(page(answering, 2), "B")
        answer(page(answering, 3), "T")
        // Page 1 is made current before the preview button is pressed; the dialog that follows
        // must list both suite questions.
        page(answering, 1)
        answering.previewButton.performClick()
        val suite = AppDriver.follow<QuestionSuiteDialog>()
        AppDriver.waitUntil("the suite's questions") { AppDriver.texts(suite).joinToString().let { it.contains("The man likes tea.") && it.contains("A glass of milk") } }
        val blanks = page(answering, 5) as InputFragment
        // zip pairs the blanks with the words in order, so the first blank gets "am" and the
        // second "is", and any further blank is left empty. Clicking a blank comes before typing
        // into the first EditText of the CharInputView shown in inputLayout.
        views(blanks.contentLayout).filterIsInstance<QuestionInputLayout>().zip(listOf("am", "is")).forEach { (blank, text) ->
            blank.performClick()
            (blanks.inputLayout.getChildAt(0) as CharInputView).editTexts[0].setText(text)
        }
        answer(page(answering, 6), "A")
        val written = page(answering, 7) as AudioCell
        views(written.contentLayout).filterIsInstance<EditText>().first().setText("Good morning!")
        // The photo list is laid out so that its first child, which holds the picture button,
        // exists.
        val photos = views(written.contentLayout).filterIsInstance<RecyclerView>().first().also { layOut(it) }
        photos.getChildAt(0).findViewById<View>(R.id.pic_iv).performClick()
        var picking: ShadowActivity.IntentForResult? = null
        // Each read of nextStartedActivityForResult removes that entry, so polling skips past
        // other started activities until one targets MatisseActivity.
        AppDriver.waitUntil("the picker") { picking = shadowOf(answering).nextStartedActivityForResult; picking?.intent?.component?.className == MatisseActivity::class.java.name }
        // The picker is built from the intent it was started with and set up, and its result code
        // and result intent are then returned to the answering activity as the activity result.
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, picking!!.intent).setup().get()
        shadowOf(answering).receiveResult(picking!!.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        AppDriver.aSecondLater()
        // The submit button sits on page 9. The dialog must report one unanswered question, and
        // its positive button submits anyway.
        page(answering, 9).view!!.findViewById<View>(R.id.preview_submit_button).performClick()
        assertEquals("您还有 1 题没有完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // isFinishing turns true once the answering page has finished after the upload, and its
        // result intent can then be read.
        AppDriver.waitUntil("the submission") { answering.isFinishing }
        val sheet = shadowOf(answering).resultIntent.getSerializableExtra("answerSheet") as PaperSubmission
        // compareTo ignores scale, so a score of 10.00 still counts as equal to 10.
        assertEquals(0, BigDecimal(10).compareTo(sheet.score))
        // Question 5 is the written page; its one attachment is the picked photo.
        assertEquals(1, sheet.userInputs.first { it.questionId == 5L }.attachments.size)

        // The answering result is handed to the paper through the request kept when it was
        // started.
        shadowOf(paper).receiveResult(answeringStarted.intent, shadowOf(answering).resultCode, shadowOf(answering).resultIntent)
        // Reopening the paper from the list shows the entries in their checked state.
        val viewing = openEntry(openHomeworkPaper(main), 0)
        // Page 2 has full marks and is right, page 7 is not marked yet and lists its answer
        // attachment, and page 8 scores 0 of 5 and is wrong.
        shows(viewing, 2, "得分: 2.0 / 2.0   回答正确")
        shows(viewing, 7, "该题尚未批改", "答案附件")
        shows(viewing, 8, "得分: 0.0 / 5.0   回答错误")
        val attachment = views(page(viewing, 7).view!!).filterIsInstance<AttachmentsView>().first()
        layOut(attachment)
        // The first clickable view inside the attachments opens ImageDistinctActivity, whose
        // fileUrl must point to an uploaded file.
        views(attachment).first { it.hasOnClickListeners() }.performClick()
        val image = AppDriver.follow<ImageDistinctActivity>()
        assertTrue(image.intent.getStringExtra("fileUrl")!!.contains("/files/upload-"))
    }

    /**
     * instantiateItem on each pager adapter hands back the fragment at position 0: the homework
     * container and then its list. The wait lasts until rows have arrived and refreshing has
     * stopped. After layout, the first row of the first card's ListView is item-clicked to open
     * the paper.
     */
    private fun openHomeworkPaper(main: StudentMainActivity): HomeworkPaperActivity {
        val container = main.viewPager.adapter!!.instantiateItem(main.viewPager, 0) as HomeworkContainerFragment
        val list = container.viewPager.adapter!!.instantiateItem(container.viewPager, 0) as HomeworkListFragment
        AppDriver.waitUntil("the homework list") { list.workathonerRecycleAdapter.data.isNotEmpty() && !list.swipeRefreshLayout.isRefreshing }
        layOut(list.recyclerView)
        val rows = list.recyclerView.getChildAt(0).findViewById<ListView>(R.id.workathon_card_list_view)
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        val paper = AppDriver.follow<HomeworkPaperActivity>()
        AppDriver.waitUntil("the paper") { paper.testPaper != null && !paper.swipeRefreshLayout.isRefreshing }
        return paper
    }

    /** Taps the question at `index` in the paper's question grid. */
    private fun openEntry(paper: Activity, index: Int): TestPaperPageActivity {
        // The settle and the layout of the whole decor view come before the detail fragment's list
        // is laid out, so its charts exist. When more than one detail fragment is attached, the
        // last one is used.
        AppDriver.settle(300)
        layOut(paper.window.decorView)
        val detail = paper.fragmentManager.fragments.filterIsInstance<HomeworkTestPaperDetailFragment>().last()
        layOut(detail.recyclerView)
        // index counts the PieCharts in layout order. The activity follow returns is typed by the
        // function's return type.
        views(detail.recyclerView).filterIsInstance<PieChart>()[index].onChartGestureListener!!.onChartSingleTapped(null)
        return AppDriver.follow()
    }

    /**
     * Measures and lays out at exactly 1080 by 4000. The tall height lets long lists create many
     * rows at once.
     */
    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
    }

    /**
     * Setting currentItem first makes the pager create the fragment, so instantiateItem hands back
     * that same fragment rather than a detached one. The settle then gives it time to load.
     */
    private fun page(activity: TestablePageActivity, position: Int): Fragment {
        activity.viewPager.currentItem = position
        val fragment = activity.viewPager.adapter!!.instantiateItem(activity.viewPager, position) as Fragment
        AppDriver.settle(300)
        return fragment
    }

    /**
     * Every wanted string must appear among the page's texts; the joined strings describe what is
     * being waited for.
     */
    private fun shows(activity: TestablePageActivity, position: Int, vararg wanted: String) {
        val fragment = page(activity, position)
        AppDriver.waitUntil(wanted.joinToString()) { AppDriver.texts(fragment.view!!).containsAll(wanted.toList()) }
    }

    /**
     * The cell must be an AudioCell with an OptionListView in its content. itemViews is keyed by
     * the option's label, for example "A", and a label that is not present throws at the !!.
     */
    private fun answer(cell: Fragment, value: String) {
        var options: OptionListView? = null
        AppDriver.waitUntil("the options") { options = views((cell as AudioCell).contentLayout).filterIsInstance<OptionListView>().firstOrNull(); options != null }
        options!!.itemViews[value]!!.performClick()
    }

    /**
     * Lists the view itself and then all descendants, depth first, in child order.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Matches exact text only, and only on views that are shown, so a hidden copy of the same text
     * is ignored.
     */
    private fun find(root: View, text: String): TextView? = views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    private fun waitFor(root: View, text: String): View {
        AppDriver.waitUntil("\"$text\" to show") { find(root, text) != null }
        return root
    }

    /**
     * Climbs from the matched text to the first ancestor that has a click listener or sits
     * directly in a list. A ListView row receives an item click at its position, because item
     * listeners do not react to performClick; any other view gets a plain click.
     */
    private fun tap(root: View, text: String) {
        var v: View = find(root, text)!!
        while (!v.hasOnClickListeners() && v.parent !is android.widget.AdapterView<*> && v.parent !is android.support.v7.widget.RecyclerView) v = v.parent as View
        val parent = v.parent
        if (parent is android.widget.AdapterView<*>) parent.performItemClick(v, parent.getPositionForView(v), 0) else v.performClick()
    }
}
