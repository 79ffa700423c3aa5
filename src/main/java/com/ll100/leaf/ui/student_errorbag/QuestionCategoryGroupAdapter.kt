/*
 * Shows each category group as a titled row that holds its own nested list of categories with
 * their counts. Every bind gives the inner RecyclerView a fresh layout manager and a new
 * QuestionCategoryStatAdapter over that group's categories. A tap on an inner row is then passed
 * to the given callback with the tapped category.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory
import android.support.v7.widget.DividerItemDecoration

class QuestionCategoryGroupAdapter(questionCategoryGroups: ArrayList<CategoryGroup>, private val onClickChildItem: (qc: QuestionCategory) -> Unit, private val context: Context) : BaseQuickAdapter<CategoryGroup, BaseViewHolder>(R.layout.errorbag_stat_group, questionCategoryGroups) {

    override fun convert(baseViewHolder: BaseViewHolder, categoryGroup: CategoryGroup) {
        val recyclerView = baseViewHolder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)
        val titleTextView = baseViewHolder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)
        titleTextView.text = categoryGroup.group
        // A new layout manager is set on every bind, including when a row view is reused for a
        // different group.
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The divider is added only once per RecyclerView, so a reused row view keeps a single one.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        val categories = categoryGroup.categories
        val adapter = QuestionCategoryStatAdapter(categories)
        recyclerView.adapter = adapter
        // The position comes from the inner adapter, so it indexes this group's own categories
        // list.
        adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position -> onClickChildItem(categories[position]) })
    }
}
