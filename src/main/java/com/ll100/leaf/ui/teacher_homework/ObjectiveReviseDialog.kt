/*
 * Builds a score-and-comment review dialog on a caller-supplied layout. bind shows the full score,
 * reveals the comment area only for textarea questions, and wires the confirm button. On confirm,
 * the button parses the typed score and passes submitAction a fresh QuestionAnswer carrying only
 * id, score and comment.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionType
import java.math.BigDecimal

class ObjectiveReviseDialog(context: Context, layout: View):AlertDialog.Builder(context) {

	private val subjectiveLayout = layout.findViewById<LinearLayout>(R.id.question_revise_objective_layout)
	private val commentLayout = layout.findViewById<RelativeLayout>(R.id.question_revise_comment_layout)
	val scoreEditText = layout.findViewById<EditText>(R.id.question_revise_score_edit_text)
	val commentEditText = layout.findViewById<EditText>(R.id.question_revise_comment_edit_text)
	private val inputScoreTextView = layout.findViewById<TextView>(R.id.question_revise_input_score_text)

	/**
	 * bind must run before the dialog is created from this builder, because it registers the
	 * positive button on the builder itself.
	 */
	fun bind(answerInput: QuestionAnswer, question: Question, submitAction: (QuestionAnswer) -> Unit, inputScore: BigDecimal) {
		subjectiveLayout.visibility = View.VISIBLE
		inputScoreTextView.text = "分值：$inputScore"

		if (question.type == QuestionType.textarea) {
			commentLayout.visibility = View.VISIBLE
		}

		// Stored values appear only as hints, so the fields start empty. For example, a stored
		// score of 3 shows a greyed 3, and confirming without typing submits nothing.
		answerInput.score?.also {
			scoreEditText.hint = it.toString()
		}

		answerInput.comment?.also {
			commentEditText.hint = it
		}

		setPositiveButton("确定") { dialogInterface, i ->
			val score = scoreEditText.text.toString()
			val comment = commentEditText.text.toString()

			// An empty score field submits nothing, even if a comment was typed; a non-numeric
			// entry submits nothing either.
			val parsedScore = score.toBigDecimalOrNull()
			if (parsedScore != null) {
				val answer = withScoreAndComment(answerInput, parsedScore, comment)
				submitAction(answer)
			}
		}
	}

	/**
	 * Returns a new answer rather than changing answerInput. For example, id 7, score 2.5 and an
	 * empty comment give an answer with just those three fields set.
	 */
	fun withScoreAndComment(answerInput: QuestionAnswer, score: BigDecimal, comment: String): QuestionAnswer {
		val input = QuestionAnswer()
		input.id = answerInput.id
		input.score = score
		input.comment = comment
		return input
	}

}
