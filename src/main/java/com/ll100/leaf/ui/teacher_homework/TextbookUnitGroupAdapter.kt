/*
 * Turns a map from grouping label to courses into one row per label, each row holding a nested
 * list of that group's courses built with TextbookAdapter. A tap on a nested row passes the tapped
 * course to onItemClick.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2

/**
 * Rows follow the map's key order, and a map made by groupBy keeps labels in the order they first
 * appear.
 */
class TextbookUnitGroupAdapter(private val groupedTextbook: Map<String, List<Course2>>, private val choseCoursewares: ArrayList<MaterialSelection>, val onItemClick: (Course2) -> Unit) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.teacher_publish_select_unit_group, groupedTextbook.keys.toList()) {

    override fun convert(holder: BaseViewHolder, textbook: String) {
        bindGroup(holder.itemView, textbook)
    }

    fun bindGroup(convertView: View, textbook: String) {
        convertView.findViewById<TextView>(R.id.teacher_publish_select_unit_group_title).text = textbook
        convertView.findViewById<ExpandableHeightListView>(R.id.teacher_publish_select_unit_group_list).run {
            val textbooks = groupedTextbook[textbook] ?: emptyList<Course2>()
            // Expanded mode lets the nested list take the full height of all its rows inside the
            // outer row.
            isExpanded = true
            adapter = TextbookAdapter(textbooks, choseCoursewares)
            setOnItemClickListener() { _, _, position, _ ->
                onItemClick(textbooks[position])
            }
        }
    }
}
