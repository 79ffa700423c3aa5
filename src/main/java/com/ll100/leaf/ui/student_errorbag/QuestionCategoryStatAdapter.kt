/*
 * Fills each row of a flat question-category list with the category name and its error-bag
 * question count as text. It uses the same row layout as the courseware statistics list, and
 * whoever holds the adapter attaches any click handling.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionCategory

class QuestionCategoryStatAdapter(questionCategories: ArrayList<QuestionCategory>) : BaseQuickAdapter<QuestionCategory, BaseViewHolder>(R.layout.errorbag_stat_group_item, questionCategories) {

    override fun convert(baseViewHolder: BaseViewHolder, questionCategory: QuestionCategory) {
        val itemView = baseViewHolder.itemView
        val nameTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        nameTextView.text = questionCategory.name
        val countTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        countTextView.text = questionCategory.errorbagQuestionsCount.toString()
    }
}
