/*
 * Binds one row per student answer to a single question and records the teacher's scores and
 * comments. Each row shows either the subjective (score) or the objective (state) checking view,
 * chosen by the question's score rule. Edits never touch the answers being shown. They go into
 * `checkedAnswerInputs`, keyed by answer id, which is the map the caller passed in, so the caller
 * sees every change.
 */
package com.ll100.leaf.ui.teacher_homework

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.ScoreKind
import com.ll100.leaf.model.PaperEntry
import java.math.BigDecimal

/**
 * 作业检查的adapter
 */
class HomeworkCheckAdapter(private val answerInputs: List<QuestionAnswer>, private val questionEntry: PaperEntry,
                           private val checkedAnswerInputs: MutableMap<Long, QuestionAnswer>)
    : BaseQuickAdapter<QuestionAnswer, BaseViewHolder>(R.layout.homework_check_item, answerInputs) {

    override fun convert(baseViewHolder: BaseViewHolder, answerInput: QuestionAnswer) {
        val convertView = baseViewHolder.itemView
        val question = questionEntry.question!!
        // `indexOf` uses equality, so it returns the first match if there are equal answers and -1
        // if the answer is not in the list; the checking views receive it as the row position.
        val index = answerInputs.indexOf(answerInput)

        val textCheckView = convertView.findViewById<HomeworkCheckSubjectiveView>(R.id.homework_check_item_text_check_layout)
        val stateCheckView = convertView.findViewById<HomeworkCheckObjectiveView>(R.id.homework_check_item_state_layout)
        // A recycled row still carries the watcher from its last bind under this tag; removing it
        // stops typing in this row from also writing a comment to the answer it showed before.
        val previousWatcher = textCheckView.commentEditText.getTag(R.id.homework_check_item_text_check_layout) as? TextWatcher
        previousWatcher?.let { textCheckView.commentEditText.removeTextChangedListener(it) }

        // This is null until the teacher changes something for this answer; the views receive it
        // so they can show earlier edits instead of the original values.
        val checkedAnswerInput = checkedAnswerInputs[answerInput.id]

        // Only one of the two checking views is used per row; the other is hidden so it takes no
        // space.
        if (question.scoreRule == ScoreKind.score) {
            textCheckView.setUpView(index, questionEntry, answerInput, checkedAnswerInput) { score, answerInput ->
                updateScore(score, answerInput)
            }
            stateCheckView.visibility = View.GONE
        } else {
            stateCheckView.setUpView(index, questionEntry, answerInput, checkedAnswerInput) { score, answerInput ->
                updateScore(score, answerInput)
            }
            textCheckView.visibility = View.GONE
        }

        // The watcher from the previous bind is removed above, so a recycled row only writes
        // comments to the answer it currently shows.
        val commentWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val modifiedAnswerInput = getOrCreateCheckedAnswerInput(answerInput)
                modifiedAnswerInput.comment = editable.toString()
            }
        }
        textCheckView.commentEditText.addTextChangedListener(commentWatcher)
        // The watcher is stored on the edit text so the next bind of this view can find it and
        // remove it.
        textCheckView.commentEditText.setTag(R.id.homework_check_item_text_check_layout, commentWatcher)
    }


    fun updateScore(score: BigDecimal, answerInput: QuestionAnswer) {
        val modifiedAnswerInput = getOrCreateCheckedAnswerInput(answerInput)
        modifiedAnswerInput.score = score
    }

    /**
     * Creates a sparse entry holding only the id, so a later score or comment edit fills just that
     * field; a second call for the same id returns the same object.
     */
    fun getOrCreateCheckedAnswerInput(answerInput: QuestionAnswer): QuestionAnswer {
        var modifiedAnswerInput: QuestionAnswer? = checkedAnswerInputs[answerInput.id]
        if (modifiedAnswerInput == null) {
            modifiedAnswerInput = QuestionAnswer()
            modifiedAnswerInput.id = answerInput.id
            checkedAnswerInputs[answerInput.id] = modifiedAnswerInput
        }
        return modifiedAnswerInput
    }
}
