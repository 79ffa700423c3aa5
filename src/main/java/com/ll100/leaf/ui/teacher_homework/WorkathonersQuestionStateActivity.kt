/*
 * Shows, for one question of a homework, which students still have pending answers to it and which
 * are fully checked, and opens a revise screen for a chosen student. The first pass reads the
 * intent extras in `onSessionReady`. `loadAnswerSheets` then fetches the sheets, and
 * `refreshLists` splits them into two lists and rebuilds both adapters. When the revise screen
 * returns, the changed sheet replaces its old copy in `answerSheets` and the lists are rebuilt.
 * `answerSheets` is the single source, and the checked and unchecked lists are always derived from
 * it.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult

/**
 * Question Show For WorkathonParticipation
 */
@Version(value = R.layout.activity_workathoners_question_state)
class WorkathonersQuestionStateActivity : AccountActivity() {

    val checkedLayout: LinearLayout by bindView(R.id.workathoner_homework_checked_layout)
    val checkedRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_checked)
    val uncheckedLayout: LinearLayout by bindView(R.id.workathoner_homework_unchecked_layout)
    val uncheckedRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_unchecked)

    lateinit var question: Question
    private var questionSuite: Suite? = null
    private var workathoners: ArrayList<WorkathonParticipation> = ArrayList()
    lateinit var homework: TextbookCourseware
    lateinit var questionEntry: PaperEntry
    var answerSheets: MutableList<PaperSubmission> = mutableListOf()
    /**
     * These lists are cleared and refilled on every refresh; the adapters receive these same list
     * instances.
     */
    private var uncheckedAnswerSheets: MutableList<PaperSubmission> = mutableListOf()
    private var checkedAnswerSheets: MutableList<PaperSubmission> = mutableListOf()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("作业详情")

        // `getSerializableExtra` returns null for a missing extra, and the cast to a non-null type
        // then throws; only `questionSuite` is cast as nullable, so it may be absent.
        workathoners = intent.getSerializableExtra("workathoners") as ArrayList<WorkathonParticipation>
        homework = intent.getSerializableExtra("homework") as TextbookCourseware
        questionEntry = intent.getSerializableExtra("questionEntry") as PaperEntry
        questionSuite = intent.getSerializableExtra("questionSuite") as Suite?
        question = questionEntry.question!!

        loadAnswerSheets()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == REQUEST_CODE_REVISE) {
            // If `data` is null, this cast to a non-null type throws.
            val answerSheet = data?.getSerializableExtra("answerSheet") as PaperSubmission
            val oldAnswerSheet = answerSheets.firstOrNull { it.id == answerSheet.id }
            val index = answerSheets.indexOf(oldAnswerSheet)
            // Replacing the sheet at its old index keeps the list order, and `refreshLists` then
            // moves it between the checked and unchecked lists as its statuses require.
            answerSheets[index] = answerSheet
            refreshLists()
        }
    }

    private fun loadAnswerSheets() {
        val request = AnswerSheetListRequest()
        request.buildMultipartBuilder().withHomework(homework)
        // The result is observed on the main thread because `refreshLists` changes views and
        // adapters.
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            answerSheets = it
            refreshLists()
        }, Consumer {
            alertError(it)
        })
    }

    private fun refreshLists() {
        uncheckedAnswerSheets.clear()
        checkedAnswerSheets.clear()
        // A sheet counts as unchecked if any of its answers to this question is pending. For
        // example, statuses (checked, pending) put it in the unchecked list. A sheet with no
        // answers to this question finds no pending one, so it goes to the checked list.
        answerSheets.forEach { answerSheet ->
            answerSheet.userInputs.filter {
                it.questionId == question.id
            }.let { answerInputs ->
                val pending = answerInputs.firstOrNull { it.status == SubmissionStatus.pending }
                if (pending != null) {
                    uncheckedAnswerSheets.add(answerSheet)
                } else {
                    checkedAnswerSheets.add(answerSheet)
                }
            }
        }

        val checkedStudentIds = checkedAnswerSheets.map { it.studentId }
        val uncheckedStudentIds = uncheckedAnswerSheets.map { it.studentId }

        // Students keep their order in `workathoners` and are matched by student id; `student!!`
        // throws if a participation has no student.
        val checkedWorkathoners = workathoners.filter { checkedStudentIds.contains(it.student!!.id) }
        val uncheckedWorkathoners = workathoners.filter { uncheckedStudentIds.contains(it.student!!.id) }

        // When both lists are non-empty, the second block runs last, so the unchecked layout shows
        // and the checked one is hidden. When both are empty, neither visibility is changed.
        if (checkedWorkathoners.isNotEmpty()) {
            checkedLayout.visibility = View.VISIBLE
            uncheckedLayout.visibility = View.GONE
        }

        if (uncheckedWorkathoners.isNotEmpty()) {
            uncheckedLayout.visibility = View.VISIBLE
            checkedLayout.visibility = View.GONE
        }

        // New adapters are built on every refresh, and both open the same revise screen when a
        // student is picked.
        checkedRecycleView.adapter = QuestionStateAdapter(checkedWorkathoners, checkedAnswerSheets, this, questionEntry, homework) { answerSheet, workathoner ->
            startQuestionRevise(answerSheet, workathoner)
        }
        checkedRecycleView.layoutManager = LinearLayoutManager(this)

        uncheckedRecycleView.adapter = QuestionStateAdapter(uncheckedWorkathoners, uncheckedAnswerSheets, this, questionEntry, homework) { answerSheet, workathoner ->
            startQuestionRevise(answerSheet, workathoner)
        }
        uncheckedRecycleView.layoutManager = LinearLayoutManager(this)
    }

    /**
     * `questionSuite` may be null here; the revised sheet comes back through `onActivityResult`
     * under the `answerSheet` key.
     */
    private fun startQuestionRevise(answerSheet: PaperSubmission, workathoner: WorkathonParticipation) {
        startActivityForResult<QuestionReviseActivity>(REQUEST_CODE_REVISE,
                "answerSheet" to answerSheet,
                "workathoner" to workathoner,
                "questionEntry" to questionEntry,
                "questionSuite" to questionSuite,
                "homework" to homework
                )
    }

    /**
     * The result is set before `super.onBackPressed()` finishes the activity, so the caller
     * receives it.
     */
    override fun onBackPressed() {
        setResult(HomeworkMainActivity.resultCode, Intent())
        super.onBackPressed()
    }

    companion object {
        val REQUEST_CODE_REVISE = 110
    }
}
