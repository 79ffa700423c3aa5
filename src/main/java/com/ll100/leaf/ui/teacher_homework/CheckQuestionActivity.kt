/*
 * Walks a teacher through grading one question across several answer sheets, one sheet at a time.
 * The sheets from the intent form a queue. showAnswerSheet shows the head sheet in a
 * HomeworkCheckFragment and a HomeworkCheckAdapter, and the adapter fills checkedAnswerInputs.
 * submit sends those grades, drops the head on success, and then shows the next sheet or, once the
 * queue is empty, returns the question's input ids. Leaving with back instead returns the pending
 * input ids of every sheet still queued, keyed by sheet id.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.CheckHomeworkQuestionRequest
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Checks one question sheet by sheet. With every sheet checked it returns the question's input ids
 * as checked; left earlier, it returns the inputs still unchecked by sheet.
 */
@Version(R.layout.activity_check_question)
class CheckQuestionActivity : AccountActivity() {

    val recyclerView: RecyclerView by bindView(R.id.check_question_recycler)

    lateinit var questionEntry: PaperEntry
    lateinit var homework: TextbookCourseware
    private var suite: Suite? = null
    private var workathoners: List<WorkathonParticipation> = listOf()
    /**
     * The queue of sheets left to grade, whose head is always the sheet on screen. It must not be
     * empty at start, because first() throws on an empty list.
     */
    private val uncheckedAnswerSheets = ArrayList<PaperSubmission>()
    /**
     * Holds the grades for the sheet on screen, filled by the adapter under Long keys. It is
     * cleared each time a new sheet is shown.
     */
    private val checkedAnswerInputs = HashMap<Long, QuestionAnswer>()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        questionEntry = intent.getSerializableExtra("questionEntry") as PaperEntry
        uncheckedAnswerSheets.addAll(intent.getSerializableExtra("answerSheets") as List<PaperSubmission>)
        workathoners = intent.getSerializableExtra("workathoners") as List<WorkathonParticipation>
        homework = intent.getSerializableExtra("homework") as TextbookCourseware
        suite = intent.getSerializableExtra("suite") as Suite?
        setMenuButton("提交", View.OnClickListener { submit() })
        recyclerView.layoutManager = LinearLayoutManager(this)
        showAnswerSheet()
    }

    private fun showAnswerSheet() {
        val answerSheet = uncheckedAnswerSheets.first()
        // Each sheet needs a participation whose student id matches. Otherwise first throws
        // NoSuchElementException, and a null student throws on the !!.
        val workathoner = workathoners.first { it.student!!.id == answerSheet.studentId }
        // The count includes the sheet on screen, so with 3 queued the title shows 3.
        setToolbarTitle("待批改 ${uncheckedAnswerSheets.size} 份")
        // commitAllowingStateLoss lets the swap happen from a network callback even after the
        // activity's state has been saved.
        fragmentManager.beginTransaction()
                .replace(R.id.check_question_content, HomeworkCheckFragment.newInstance(questionEntry, answerSheet, workathoner, suite))
                .commitAllowingStateLoss()
        checkedAnswerInputs.clear()
        recyclerView.adapter = HomeworkCheckAdapter(pendingInputs(answerSheet), questionEntry, checkedAnswerInputs)
    }

    private fun pendingInputs(answerSheet: PaperSubmission): List<QuestionAnswer> {
        // Only this question's inputs that are still pending are counted. Inputs that are already
        // graded, or that belong to other questions, are left out.
        return answerSheet.userInputs.filter { it.questionId == questionEntry.question!!.id && it.status == SubmissionStatus.pending }
    }

    private fun submit() {
        // Every pending input must have a grade. For example, 3 pending and 2 graded shows the
        // alert. Only the counts are compared, not which inputs were graded.
        if (checkedAnswerInputs.size < pendingInputs(uncheckedAnswerSheets.first()).size) {
            showAlert("请批改每一空")
            return
        }
        showProgress("正在提交")
        val request = CheckHomeworkQuestionRequest()
        request.buildMultipartBuilder().setHomework(homework).setQuestion(questionEntry.question!!).setAnswerInputs(checkedAnswerInputs.values)
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
            dismissDialog()
            // Server errors are joined into one alert and the queue is left unchanged, so the same
            // sheet can be corrected and sent again.
            if (result.errorsCount > 0) {
                showAlert(result.result.mapNotNull { it.errors }.flatMap { it.values.flatten() }.joinToString())
                return@subscribe
            }
            uncheckedAnswerSheets.removeAt(0)
            if (uncheckedAnswerSheets.isEmpty()) {
                // Every input of the question is reported as checked, whether or not each sheet
                // had it pending.
                val checkedQuestionInputIds = ArrayList(questionEntry.question!!.inputs.map { it.id })
                // CheckTestPaperActivity's request-code constants serve as the result codes here,
                // telling the caller which extra to read.
                setResult(CheckTestPaperActivity.checkQuestionRequestCode, Intent().putExtra("checkedQuestionInputIds", checkedQuestionInputIds))
                finish()
            } else {
                showAnswerSheet()
            }
        }, {
            alertError(it)
        })
    }

    override fun onBackPressed() {
        val uncheckedMapping = HashMap<Long, List<Long>>()
        // For example, two sheets left with ids 7 and 9, with pending inputs [1, 2] and [], give
        // {7: [1, 2], 9: []}.
        uncheckedAnswerSheets.forEach { answerSheet -> uncheckedMapping[answerSheet.id] = pendingInputs(answerSheet).map { it.id } }
        val data = Intent()
        data.putExtra("uncheckedQuestionMapping", uncheckedMapping)
        data.putExtra("questionId", questionEntry.question!!.id)
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(CheckTestPaperActivity.uncheckedMappingRequestCode, data)
        super.onBackPressed()
    }
}
