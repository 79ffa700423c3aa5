/*
 * Presents a right/wrong choice for a subjective answer. bind sets the starting state by comparing
 * the stored score with the full score, and the two buttons switch isCorrect through setState.
 * Confirm submits the full score or zero in a fresh QuestionAnswer holding only id and score.
 * setState keeps isCorrect, the buttons' selected flags and their left icons in step.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionAnswer
import java.math.BigDecimal

class SubjectiveReviseDialog(context: Context, private val layout: View): AlertDialog.Builder(context) {

	private var correctButton: Button
	private var wrongButton: Button

	var isCorrect = false
		private set

	/**
	 * The four icons are loaded once and reused on every toggle. Each load is asserted non-null,
	 * so a missing drawable throws during construction.
	 */
	private val wrongUncheckIcon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong_uncheck)!!
	private val rightIcon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_right)!!
	private val wrongIcon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong)!!
	private val rightUncheckIcon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_right_uncheck)!!

	init {
		correctButton = layout.findViewById(R.id.question_revise_subjective_dialog_correct)
		wrongButton = layout.findViewById(R.id.question_revise_subjective_dialog_wrong)
	}

	private fun setState(state: Boolean) {
		if (state) {
			isCorrect = true
			correctButton.isSelected = true
			wrongButton.isSelected = false
			applyIcons(rightIcon, wrongUncheckIcon)
		} else {
			isCorrect = false
			wrongButton.isSelected = true
			correctButton.isSelected = false
			applyIcons(rightUncheckIcon, wrongIcon)
		}
	}

	/**
	 * setCompoundDrawables draws a drawable only within bounds already set on it, so each icon
	 * first gets its minimum size.
	 */
	fun applyIcons(correctImage: Drawable, wrongImage: Drawable) {
		wrongImage.setBounds(0, 0, wrongImage.minimumWidth, wrongImage.minimumHeight)
		correctImage.setBounds(0, 0, correctImage.minimumWidth, correctImage.minimumHeight)
		wrongButton.setCompoundDrawables(wrongImage, null, null, null)
		correctButton.setCompoundDrawables(correctImage, null, null, null)
	}

	fun bind(answerInput: QuestionAnswer, inputScore: BigDecimal, submitAction: (QuestionAnswer) -> Unit) {
		// compareTo ignores scale, so a stored 5.0 counts as correct against a full score of 5. A
		// null stored score throws here.
		setState(answerInput.score!!.compareTo(inputScore) == 0)

		correctButton.setOnClickListener {
			setState(true)
		}

		wrongButton.setOnClickListener {
			setState(false)
		}

		setPositiveButton("确定") { dialogInterface, i ->
			val score = if (isCorrect) {
				inputScore
			} else {
				BigDecimal.ZERO
			}
			submitAction(withScore(answerInput, score))
		}
	}

	fun withScore(answerInput: QuestionAnswer, score: BigDecimal): QuestionAnswer {
		val input = QuestionAnswer()
		input.id = answerInput.id
		input.score = score
		return input
	}
}
