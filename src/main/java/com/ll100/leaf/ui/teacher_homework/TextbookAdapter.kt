/*
 * Binds each course in one group to a list row, showing its name and a badge that counts how many
 * entries of the shared selection list belong to that course, with the badge hidden when none do.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.view.View
import android.widget.TextView

import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.ui.common.widget.BaseListAdapter

class TextbookAdapter(textbooks: List<Course2>, private val choseCoursewares: ArrayList<MaterialSelection>) : BaseListAdapter<Course2>(textbooks) {
    init {
        layoutId = R.layout.teacher_publish_textbook_list_item
    }
    override fun bindView(context: Context, convertView: View, textbook: Course2) {
        convertView.findViewById<TextView>(R.id.teacher_publish_textbook_item_title).text = textbook.name
        // Matches on textbook ids and is recomputed on every bind, so with selections on ids 5, 5
        // and 7 the row for id 5 shows 2.
        val count = choseCoursewares.count { it.textbook.id == textbook.id }
        showCount(convertView.findViewById<TextView>(R.id.teacher_publish_textbook_item_courseware_count), count)
    }


    fun showCount(countTextView: TextView, count: Int) {
        if(count <= 0) {
            countTextView.visibility = View.GONE
        } else {
            countTextView.visibility = View.VISIBLE
            countTextView.text = count.toString()
        }
    }
}
