/*
 * Loads a self-study test paper, lays its questions out as pages, and shows them either as pending
 * pages or as finished pages carrying a submission's answers. onSessionReady reads the courseware,
 * the schoolbook and an optional answerSheet from the intent, wires the header and history
 * buttons, and then starts the first refresh. onRefresh stores the paper, and showPages rebuilds
 * the list from it. onActivityResult replaces answerSheet with the one returned by either launched
 * screen and redraws. testPaper and answerSheet are the shared state, and showPages does nothing
 * until the paper has loaded.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.testable.PageStatus
import com.ll100.leaf.ui.common.testable.QuestionPageMerger
import com.ll100.leaf.ui.common.testable.StatPageListAdapter
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperSubmitFragment
import com.ll100.leaf.ui.teacher_study.StudyTestPaperHeader
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import com.ll100.leaf.ui.student_homework.TestPaperActivity as HomeworkTestPaperActivity

/**
 * Self-study test paper: its pages, the header's button that opens the paper for answering, and
 * the student's earlier submissions. A submission handed back, fresh or picked from the history, is
 * shown on the pages with its answers.
 */
@Version(R.layout.activity_study_test_paper)
class TestPaperActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_test_paper_swipe)
    val headerView: StudyTestPaperHeader by bindView(R.id.study_test_paper_header_view)
    val historyButton: Button by bindView(R.id.study_test_paper_history)
    val recyclerView: RecyclerView by bindView(R.id.recycler)

    lateinit var courseware: Courseware2
    lateinit var schoolbook: Textbook
    private var testPaper: Paper? = null
    private var answerSheet: PaperSubmission? = null

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        courseware = intent.getSerializableExtra("courseware") as Courseware2
        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        answerSheet = intent.getSerializableExtra("answerSheet") as? PaperSubmission
        setToolbarTitle("试卷练习")
        headerView.setTitle(courseware.name)
        headerView.setCourseware(courseware)
        headerView.setSchoolBook(schoolbook)
        // The answer button stays off until showPages runs, because before the detail loads
        // testPaper is null and would be passed on as null.
        headerView.answerButton.isEnabled = false

        headerView.answerButton.setOnClickListener {
            // Both launches use request code 0, so onActivityResult tells their results apart only
            // by resultCode.
            startActivityForResult(intentFor<TestPaperPageActivity>(
                    "testPaper" to testPaper,
                    "schoolbook" to schoolbook,
                    "testing" to true,
                    "previewFragmentClass" to TestPaperSubmitFragment::class.java
            ), 0)
        }
        historyButton.setOnClickListener {
            startActivityForResult(intentFor<AnswerSheetListActivity>("testPaper" to testPaper, "schoolbook" to schoolbook), 0)
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting to the view queues the spinner and the first load to run after the current setup
        // finishes, so the first load looks like a pull to refresh.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = TestPaperDetail()
        request.buildMultipartBuilder().withCourseware(courseware)
        // A failed load, whether the first one or a pull, shows the error and finishes the
        // activity. The spinner is cleared after either outcome.
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    testPaper = it
                    showPages()
                }, { alertErrorThenFinish(it) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both accepted codes carry an answerSheet extra. Any other code, such as a cancel, leaves
        // the shown submission unchanged.
        if (resultCode == TestPaperActivity.resultCode || resultCode == TestPaperActivity.VALID_RESULT_CODE) {
            answerSheet = data!!.getSerializableExtra("answerSheet") as PaperSubmission
            showPages()
        }
    }

    private fun showPages() {
        // Returns without doing anything until the paper detail has loaded.
        val paper = testPaper ?: return
        val sheet = answerSheet
        headerView.answerButton.isEnabled = true
        historyButton.isEnabled = true
        // The header gets the submission only when one exists. With none, it keeps what it already
        // shows.
        sheet?.let { headerView.setAnswerSheet(it, paper) }

        // Entries are grouped into sections and then into pages. The whole list is rebuilt from
        // scratch on every call.
        val pages = QuestionPageMerger(true).buildSections(paper.entries).buildPages()
        // The callback captures the paper and the sheet as they are at this call. It passes the
        // sheet's interpretation and the tapped entryId along with them, and with no sheet both of
        // those are null.
        val openEntry = { entryId: Long? ->
            startActivity(intentFor<TestPaperPageActivity>(
                    "testPaper" to paper,
                    "answerSheet" to sheet,
                    "interpretation" to sheet?.interpretation,
                    "entryId" to entryId
            ))
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // With a submission, every page is shown as FINISHED together with the student's inputs.
        // Without one, the pages are PENDING.
        recyclerView.adapter = if (sheet != null) {
            StatPageListAdapter(pages, openEntry, paper.partitions, PageStatus.FINISHED, sheet.userInputs)
        } else {
            StatPageListAdapter(pages, openEntry, paper.partitions, PageStatus.PENDING)
        }
    }

    companion object {
        /** A submission picked from the history comes back with this code. */
        const val VALID_RESULT_CODE = 3
        /** A freshly submitted paper comes back with the code the submit page sets. */
        val resultCode = HomeworkTestPaperActivity.RESULT_SUBMITTED
    }
}
