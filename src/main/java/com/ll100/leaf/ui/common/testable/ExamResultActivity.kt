/*
 * Shows the graded result of a finished exam and lets the student start another paper or remove
 * questions from the error bag. onSessionReady reads the exam, textbook and elapsed time from the
 * intent, then startRefresh triggers fetchResult. fetchResult reloads the exam with ExamRequest
 * and, on the main thread, stores it and calls renderResult. renderResult fills the header texts,
 * builds the page list and wires the buttons: the next button calls createNewPaper, which replaces
 * this screen with ExamPageActivity, and the remove button sends ErrorbagDeleteRequest after a
 * confirmation. Every step reads the shared exam field with !!, so it must be set first.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotterknife.bindView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.ErrorbagDeleteRequest
import com.ll100.leaf.client.ExamRequest
import com.ll100.leaf.client.NextQuizRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.SubmissionState
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.widget.TableViewLinearLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.util.ArrayList
import java.util.HashMap

@Version(R.layout.activity_errorbag_redo_result)
class ExamResultActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Each view is looked up on first access, so none of these may be touched before the layout
     * exists.
     */
    val swipeRefreshLayout : SwipeRefreshLayout by bindView(R.id.activity_errorbag_redo_result_swipe)
    val stateView : AnswerSheetStatusView by bindView(R.id.activity_errorbag_redo_result_state)
    val titleTextView : TextView by bindView(R.id.activity_errorbag_redo_result_title)
    val detailTextView : TextView by bindView(R.id.activity_errorbag_redo_result_detail)
    val timeTextView : TextView by bindView(R.id.activity_errorbag_redo_result_time)
    val countTextView : TextView by bindView(R.id.activity_errorbag_redo_result_question_count)
    val removeButton : Button by bindView(R.id.activity_errorbag_redo_result_button)
    val nextButton : Button by bindView(R.id.activity_errorbag_next_result_button)
    val remainTextView: TextView by bindView(R.id.activity_errorbag_remain_text_view)
    val errorbagContinueLayout: TableViewLinearLayout by bindView(R.id.errorbag_continue_answer_layout)
    val recyclerView : RecyclerView by bindView(R.id.recycler)

    lateinit var recycleAdapter: StatPageListAdapter
    /**
     * Set from the intent in onSessionReady and replaced by each successful fetch, so renderResult
     * always draws the most recently fetched exam.
     */
    private var exam : Exam? = null

    private var pages: ArrayList<TestPage> = arrayListOf()

    /**
     * Elapsed time handed in by the caller; Bundle.getLong gives 0 when the key is absent, so
     * renderResult's time!! does not fail on a missing extra.
     */
    private var time: Long? = null
    private lateinit var schoolbook: Textbook
    private var inBottomOutBottom = false

    override fun onSessionReady(savedInstanceState: Bundle?) {
        val bundle = intent.extras
        // A missing or wrongly typed extra makes these casts throw, so callers must supply exam,
        // pages and schoolbook.
        exam = bundle.getSerializable("exam") as Exam
        pages = bundle.getSerializable("pages") as ArrayList<TestPage>
        schoolbook = bundle.getSerializable("schoolbook") as Textbook
        time = bundle.getLong("time")
        setupToolbar()
        setToolbarTitle("批改")
        // startRefresh calls onRefresh directly, so the first load does not depend on the listener
        // registered on the next line.
        startRefresh()
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    private fun createNewPaper() {
        showProgress("正在创建新试卷...")
        val request = NextQuizRequest()
        // The request carries the current exam; the exam it returns is passed to the new screen
        // under "exam".
        request.buildMultipartBuilder()
                .setExam(exam!!)
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({ it ->
                    val params = arrayOf<Pair<String, Any?>>("schoolbook" to schoolbook, "exam" to it,
                            "testing" to true,
                            "previewFragmentClass" to ExamTestFragment::class.java)
                    val bundle = Bundle()
                    // Only non-null values are copied into the bundle
                    for (param in params) {
                        if (param.second != null) {
                            // Each pair becomes a one-entry bundle that is merged in, so the
                            // values keep their own types.
                            bundle.putAll(bundleOf(param.first to param.second!!))
                        }
                    }
                    // The same key is read back from the intent in renderResult.
                    bundle.putBoolean("intentInBottomOutBottom", true)
                    this.startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
                    // The new screen slides in from the bottom, and 0 gives this screen no exit
                    // animation.
                    overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    dismissDialog()
                    // Finishing removes this result from the back stack, so going back from the
                    // new paper skips it.
                    this.finish()

                }, {this.alertError(it)})
    }

    private fun showRemoved(){
        // Makes the button unclickable once the delete has succeeded, so the same request cannot
        // be sent again from it.
        removeButton.isClickable = false
        removeButton.text = "已移除"
    }

    private fun startRefresh() {
        // Posting defers the work until the view is attached. Setting isRefreshing by hand does
        // not call the listener, so onRefresh is invoked explicitly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        fetchResult()
    }

    private fun fetchResult() {

        val request = ExamRequest()
        request.buildMultipartBuilder()
                .setExam(exam!!)
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    // Runs on success or failure, so a failed request also stops the spinner and
                    // the user can pull to refresh again.
                    swipeRefreshLayout.isRefreshing = false
                }
                .subscribe ({ it ->
                    exam = it
                    // renderResult runs again on every refresh. It replaces the adapter and click
                    // listeners instead of adding to them.
                    renderResult()
                }, { it ->
                    alertError(it)
                })
    }

    fun renderResult(){
        // For example, a count of 3 puts 3 into the prompt and makes the next button create a new
        // paper, while 0 hides the continue layout.
        if (exam!!.remainRecordsCount > 0) {
            remainTextView.text = "你还有${exam!!.remainRecordsCount}题没做, 是否继续答题?"
            nextButton.setOnClickListener {
                createNewPaper()
            }
        } else {
            errorbagContinueLayout.visibility = View.GONE
        }

        inBottomOutBottom = intent.getBooleanExtra("intentInBottomOutBottom", false)

        val questions = exam!!.quiz.questions
        val questionInputIdToQuestionIds = HashMap<Any, Any>()
        for (question in questions) {
            question.inputs.forEach { questionInput ->
                questionInputIdToQuestionIds[questionInput.id] = question.id
            }
        }

        val answerInputs = exam!!.quiz.answerInputs
        val questionInputIdToAnswerInputs = HashMap<Any, Any>()
        answerInputs.forEach { answerInput ->
            questionInputIdToAnswerInputs[answerInput.questionInputId] = answerInput
        }

        val merger = QuestionPageMerger(true)
        // The quiz's test paper entries are grouped into sections and then turned into the pages
        // the adapter shows.
        val entries = merger.buildSections(exam!!.quiz.testPaperEntries)
        recycleAdapter = StatPageListAdapter(
                entries.buildPages(), {
                    val intent = Intent(this, ExamPageActivity::class.java)
                    intent.putExtra("exam", exam)
                    intent.putExtra("interpretation", exam!!.quiz.interpretation)
                    intent.putExtra("entryId", it)
                    intent.putExtra("schoolbook", schoolbook)
                    startActivity(intent)
                }, arrayListOf(), PageStatus.FINISHED, answerInputs)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recycleAdapter

        val allQuestionIds = exam!!.quiz.questions.map { it.id }
        val correctQuestionIds = exam!!.quiz.collectedQuestionIds()
        // The question ids not returned by collectedQuestionIds. For example, questions [1, 2, 3,
        // 4] with collected [2, 4] give [1, 3]. These ids are sent in the delete request, and
        // their count is shown in the detail text.
        val inCorrectQuestionIds = (allQuestionIds subtract correctQuestionIds).toList()
        removeButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            // A tap outside cannot close the dialog, so the user has to choose one of the two
            // buttons.
            builder.setCancelable(false)
            builder.setMessage("确定要将错题移出错题袋吗?")
            builder.setPositiveButton("确定") { _, _ ->
                val request = ErrorbagDeleteRequest()
                request.buildMultipartBuilder()
                        .setSchoolbook(schoolbook)
                        .setQuestionIds(inCorrectQuestionIds)
                executeRequest(request)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe ({
                            showRemoved()
                        }, { it ->
                            alertError(it)
                        })
            }

            // Cancelling sends nothing; the dialog simply closes.
            builder.setNegativeButton("取消") { _, _ ->

            }

            showBuilderDialog(builder)

        }

        countTextView.text = "题目数: ${questions.size}"
        titleTextView.text = exam!!.headingTitle
        timeTextView.text = "用时: ${DisplayFormat.formatDuration(time!!)}"
        // Html.fromHtml lets the two counts be drawn in a different colour from the surrounding
        // words.
        detailTextView.text = Html.fromHtml("<font color=#A2A2A2>您做对了 </font> <font color=#02B2CC>" + inCorrectQuestionIds.size
                + "</font><font color=#A2A2A2> 题, 做错了</font><font color=#02B2CC>" + correctQuestionIds.size
                + "</font><font color=#A2A2A2> 题</font>")
        // The status view is hidden only when the submission state is processed and is shown in
        // every other state.
        if (exam!!.state === SubmissionState.processed) {
            stateView.visibility = View.GONE
        } else {
            stateView.visibility = View.VISIBLE
        }
    }
}
