/*
 * Binds one selectable question-category row. It shows the category's name and its error-bag
 * question count as text, and a checked or unchecked icon depending on whether the category's id
 * is in the id list given at construction.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.ui.common.widget.BaseListAdapter

/**
 * The id list is kept by reference, not copied, so ids its owner adds or removes show up the next
 * time a row is bound.
 */
class CategoriesSelectListAdapter(questionCategories: List<QuestionCategory>, private val questionCategoryIds: ArrayList<Long>) : BaseListAdapter<QuestionCategory>(questionCategories) {

    init {
        layoutId = R.layout.errorbag_select_stat_group_item
    }

    override fun bindView(context: Context, convertView: View, questionCategory: QuestionCategory) {
        val nameTextView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_name)
        nameTextView.text = questionCategory.name
        val countTextView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_count)
        countTextView.text = questionCategory.errorbagQuestionsCount.toString()
        val statusImageView = convertView.findViewById<ImageView>(R.id.errorbag_select_stat_group_item_status)
        // The match is by id alone; an empty id list leaves every row unchecked.
        if (questionCategoryIds.contains(questionCategory.id)) {
            statusImageView.setImageResource(R.drawable.select_check)
        } else {
            statusImageView.setImageResource(R.drawable.select_uncheck)
        }
    }
}
