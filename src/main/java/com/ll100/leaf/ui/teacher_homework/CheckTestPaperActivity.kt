/*
 * Shows a teacher the questions of a test paper that still have pending student answers, and opens
 * a checking screen for any one of them. On start and on pull-to-refresh it fetches the answer
 * sheets and the paper in parallel, then rebuilds the page list. The rebuild groups sheets by
 * question ids whose inputs are pending and keeps only pages that hold such questions. Results
 * from the checking screen strip handled inputs from the cached sheets and rebuild again. When no
 * pages remain, the activity finishes with a result for the caller.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import kotterknife.bindView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.model.SuiteRepository
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.testable.EntryPreview
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.testable.QuestionPageMerger
import com.ll100.leaf.ui.common.testable.TestPage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import java.io.Serializable

@Version(R.layout.activity_homework_check_preview)
class CheckTestPaperActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var homework: TextbookCourseware
    lateinit var testPaper: Paper
    lateinit var answerSheets: ArrayList<PaperSubmission>
    /**
     * Set by rebuildPages from the merger's registry, then used by the click handler to find a
     * question's suite.
     */
    lateinit var suiteRepo: SuiteRepository

    val checkPreviewRecycleView: RecyclerView by bindView(R.id.homework_check_preview_recycle)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_check_swipe_to_refresh)

    var workathoners = arrayListOf<WorkathonParticipation>()

    private val checkedQuestionInputIds = ArrayList<Long>()

    /**
     * Maps a question id to the sheets with at least one pending input for that question. It is a
     * set, so a sheet with several pending inputs on one question appears once. It is cleared and
     * refilled on every rebuild.
     */
    val answerSheetsByQuestionId: MutableMap<Long, MutableSet<PaperSubmission>> = HashMap()
    private val pages = arrayListOf<TestPage>()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        homework = intent.getSerializableExtra("homework") as TextbookCourseware
        workathoners = intent.getSerializableExtra("workathoners") as ArrayList<WorkathonParticipation>
        setToolbarTitle("请批改主观题")
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting delays the spinner and the first load until the view has been laid out.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The checking screen reports its outcome through the result code
        if (resultCode == checkQuestionRequestCode) {
            val newCheckedQuestionInputIds =
                data?.getSerializableExtra("checkedQuestionInputIds") as ArrayList<Long>

            // Each sheet drops every input whose questionInputId was reported as checked, so the
            // rebuild no longer counts it as pending. For example, a sheet with inputs 5 and 6
            // given [5] keeps only 6.
            answerSheets.forEach {
                it.userInputs = it.userInputs.filter { !newCheckedQuestionInputIds.contains(it.questionInputId) } as MutableList<QuestionAnswer>
            }
        } else if (resultCode == uncheckedMappingRequestCode) {
            val uncheckedMapping =
                data?.getSerializableExtra("uncheckedQuestionMapping") as MutableMap<Long, List<Long>>
            // Falls back to 0 when the extra is absent.
            val questionId = data.getLongExtra("questionId", 0L)
            // Sheets whose id is a key of the mapping keep their inputs. Every other sheet drops
            // all inputs for this question, so the question stays listed only if a mapped sheet
            // still has a pending input for it.
            val filtered = answerSheets.filter { !uncheckedMapping.containsKey(it.id) }
            filtered.forEach {
                it.userInputs = it.userInputs.filter { it.questionId != questionId } as MutableList<QuestionAnswer>
            }
        }

        rebuildPages()
        // Nothing left to check, so the screen closes instead of showing an empty list.
        if (pages.size == 0) {
            setResult(HomeworkMainActivity.resultCode, Intent())
            this.finish()
        } else {
            refreshAdapter()
        }
    }

    override fun onRefresh() {
        loadData()
    }

    private fun loadData() {
        // zip emits only after both requests succeed. The combiner stores both results on the
        // activity, and its string only signals that they are ready. An error from either request
        // goes to alertError.
        Observable
            .zip(
                fetchAnswerSheets(),
                fetchTestPaper(),
                BiFunction<ArrayList<PaperSubmission>, Paper, String> { answerSheets, testPaper ->
                    this.answerSheets = answerSheets
                    this.testPaper = testPaper
                    return@BiFunction "OK"
                }
            )
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(Action {
                // Runs on success and on error, so the spinner always stops.
                swipeRefreshLayout.isRefreshing = false
            })
            .subscribe(
                Consumer {
                    rebuildPages()
                    refreshAdapter()
                },
                Consumer {
                    alertError(it)
                }
            )
    }

    private fun refreshAdapter() {
        // A new adapter is built on each refresh. A click looks up the suite by the question's
        // suiteId (-1 when null) and sends only the sheets grouped under that question.
        checkPreviewRecycleView.adapter = HomeworkCheckPreviewAdapter(this.pages, answerSheetsByQuestionId) { questionEntry ->
            val question = questionEntry!!.question!!
            val suite = suiteRepo.idIndex.findLast(question.suiteId ?: -1)
            val answerSheets = answerSheetsByQuestionId.get(question.id)?.toList()

            val intent = intentFor<CheckQuestionActivity>(
                "questionEntry" to questionEntry,
                "answerSheets" to answerSheets as Serializable,
                "workathoners" to workathoners as Serializable,
                "homework" to homework,
                "suite" to suite
            )
            // The outcome comes back through onActivityResult, where the result code is compared
            // with these constants.
            startActivityForResult(intent, checkQuestionRequestCode)
        }
        checkPreviewRecycleView.layoutManager = LinearLayoutManager(this)
        checkPreviewRecycleView.adapter!!.notifyDataSetChanged()
    }

    private fun rebuildPages() {
        checkedQuestionInputIds.clear()

        pages.clear()
        answerSheetsByQuestionId.clear()

        // Group answer sheets by the questions that still have pending inputs
        answerSheets.forEach { answerSheet ->
            answerSheet.userInputs.forEach {
                if (it.status == SubmissionStatus.pending) {
                    answerSheetsByQuestionId.getOrPut(it.questionId) { mutableSetOf<PaperSubmission>() }.add(answerSheet)
                }

            }
        }

        // A QuestionPage passes only if its question has pending answers. Entry previews always
        // pass, and every other page type is dropped.
        val merger = QuestionPageMerger(false)
        // Keep question pages with pending answers and entry previews
        merger.pageAcceptor = { page, section ->
            when (page) {
                is QuestionPage -> answerSheetsByQuestionId[page.question.id] != null
                is EntryPreview -> true
                else -> false
            }
        }

        val mergerSections = merger.buildSections(testPaper.entries)
        // Keeps only page groups that contain at least one QuestionPage. For example, a group made
        // only of entry previews is dropped.
        val pages = mergerSections.buildPages { it.any { page -> page is QuestionPage } }
        this.pages.addAll(pages)
        this.suiteRepo = merger.suiteRegistry
    }

    override fun onBackPressed() {
        // Back reports the same result code as the empty-list finish, so the caller sees one
        // outcome either way.
        setResult(HomeworkMainActivity.resultCode, Intent())
        super.onBackPressed()
    }

    /**
     * Both requests are scoped to the current homework through their multipart builder.
     */
    private fun fetchAnswerSheets() = executeRequest(AnswerSheetListRequest().also { it.buildMultipartBuilder().withHomework(homework) })

    private fun fetchTestPaper(): Observable<Paper> = executeRequest(TestPaperDetail().also { it.buildMultipartBuilder().withHomework(homework) })

    companion object {
        val checkQuestionRequestCode = 101

        val uncheckedMappingRequestCode = 103
    }
}
