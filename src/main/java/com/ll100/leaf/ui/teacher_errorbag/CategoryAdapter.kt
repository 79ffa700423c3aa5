/*
 * Binds a sectioned category list in which header rows show only their title text and item rows
 * show a category name with a check mark. The check mark appears only on the row whose category id
 * matches the preselected category. Tapping an item row passes that row's category to the onClick
 * callback and does nothing else here.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.QuestionCategory

import java.util.LinkedList

class CategoryAdapter(entities: LinkedList<CategoryItem>, private val selected: QuestionCategory?, val onClick: (QuestionCategory) -> Unit) : BaseSectionQuickAdapter<CategoryItem, BaseViewHolder>(R.layout.fragment_teacher_filter_category_item, R.layout.fragment_teacher_filter_category_header, entities) {

    override fun convertHead(helper: BaseViewHolder, item: CategoryItem) {
        val titleView = helper.itemView.findViewById(R.id.title) as TextView
        titleView.setText(item.header)
    }

    override fun convert(helper: BaseViewHolder, item: CategoryItem) {
        val itemView = helper.itemView
        val titleView = itemView.findViewById(R.id.title) as TextView
        titleView.setText(item.t.name)
        val checkView = itemView.findViewById(R.id.check) as ImageView

        // A null selection leaves every row unchecked. The match is by id, so the two category
        // objects need not be the same instance. Both branches set visibility because recycled
        // rows would otherwise keep the previous row's state.
        if (selected != null && selected.id == item.t.id) {
            checkView.visibility = View.VISIBLE
        }else{
            checkView.visibility = View.GONE
        }

        itemView.setOnClickListener {onClick.invoke(item.t)}
    }
}
