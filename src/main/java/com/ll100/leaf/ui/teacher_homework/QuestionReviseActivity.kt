/*
 * The intent supplies one answer sheet, question entry, homework, participant and an optional
 * suite. A HomeworkCheckFragment built from them is added above a list of this question's answer
 * inputs from the sheet. Submitting an input sends it alone. On success the input is swapped into
 * the sheet by id, the updated sheet is set as the result, and the list is rebuilt. A response
 * without data shows its errors instead and leaves the sheet unchanged.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.CheckHomeworkQuestionRequest
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Revises the check of one student's answers to one question; every saved revision is handed back
 * in the revised answer sheet.
 */
@Version(R.layout.activity_question_revise)
class QuestionReviseActivity : AccountActivity() {

    val recyclerView: RecyclerView by bindView(R.id.question_revise_recycler)

    lateinit var answerSheet: PaperSubmission
    lateinit var questionEntry: PaperEntry
    lateinit var homework: TextbookCourseware

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("修改批改")
        answerSheet = intent.getSerializableExtra("answerSheet") as PaperSubmission
        questionEntry = intent.getSerializableExtra("questionEntry") as PaperEntry
        homework = intent.getSerializableExtra("homework") as TextbookCourseware
        val workathoner = intent.getSerializableExtra("workathoner") as WorkathonParticipation
        // Nullable cast, so a missing suite is passed on as null.
        val suite = intent.getSerializableExtra("questionSuite") as Suite?

        fragmentManager.beginTransaction()
                .add(R.id.question_revise_content, HomeworkCheckFragment.newInstance(questionEntry, answerSheet, workathoner, suite))
                .commitAllowingStateLoss()
        recyclerView.layoutManager = LinearLayoutManager(this)
        bindAnswerInputs()
    }

    private fun bindAnswerInputs() {
        // Keeps only inputs for this entry's question. It throws if the entry has no question.
        val answerInputs = answerSheet.userInputs.filter { it.questionId == questionEntry.question!!.id }
        // Rebuilt after every revision, so the rows show the revised inputs.
        recyclerView.adapter = QuestionReviseAdapter(answerInputs, questionEntry) { submit(it) }
    }

    private fun submit(answerInput: QuestionAnswer) {
        showProgress("正在提交")
        val request = CheckHomeworkQuestionRequest()
        request.buildMultipartBuilder().setHomework(homework).setQuestion(questionEntry.question!!).setAnswerInputs(listOf(answerInput))
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
            dismissDialog()
            // One input was sent, so the first result is the one for it.
            val response = result.result.first()
            val revised = response.data
            if (revised == null) {
                // Error lists are flattened and joined with ", ". For example, {"score": ["a",
                // "b"]} shows "a, b". With no errors the alert is empty.
                showAlert(response.errors?.values?.flatten()?.joinToString() ?: "")
                return@subscribe
            }
            // Only the input with the revised id is replaced. The others keep their place and
            // value.
            answerSheet.userInputs = answerSheet.userInputs.map { if (it.id == revised.id) revised else it }
            // Each success sets the result again, so the caller gets the sheet with every revision
            // made so far.
            setResult(WorkathonersQuestionStateActivity.REQUEST_CODE_REVISE, Intent().putExtra("answerSheet", answerSheet))
            bindAnswerInputs()
        }, {
            alertError(it)
        })
    }
}
