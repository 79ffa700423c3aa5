/*
 * Binds each QuestionAnswer to a question_revise_item row. It hands that row's
 * QuestionReviseEditView the item's index, the shared PaperEntry and the submit callback.
 */
package com.ll100.leaf.ui.teacher_homework

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.QuestionAnswer

class QuestionReviseAdapter(private val answerInputs: List<QuestionAnswer>,
														private val questionEntry: PaperEntry,
														private val submitAction: (QuestionAnswer) -> Unit):
		BaseQuickAdapter<QuestionAnswer, BaseViewHolder>(R.layout.question_revise_item, answerInputs) {

	override fun convert(holder: BaseViewHolder, answerInput: QuestionAnswer) {
		// indexOf matches by equals and returns the first hit, so two equal answers both get the
		// earlier index.
		val position = answerInputs.indexOf(answerInput)
		holder.itemView.findViewById<QuestionReviseEditView>(R.id.question_revise_item_subjective_layout)
				.bind(position, questionEntry, answerInput, submitAction)
	}
}
