package com.ll100.leaf.ui.common.courseware

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.b.a.a.a.b_2
import com.b.a.a.a.d_2
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Schoolbook

/**
 * Lists schoolbooks by volume name, marking the one whose id matches the selected schoolbook.
 */
class SchoolbookAdapter(dataList: List<Schoolbook>, private val selectedSchoolbook: Schoolbook) : b_2<Schoolbook, d_2>(R.layout.courseware_unit_text_item, dataList) {

    override fun a(holder: d_2, schoolbook: Schoolbook) {
        val view = holder.itemView
        val titleTextView = view.findViewById<TextView>(R.id.courseware_unit_text_item_name)
        titleTextView.text = schoolbook.volumeName
        val imageView = view.findViewById<ImageView>(R.id.courseware_unit_text_item_check_icon)
        // Matched by id rather than identity, so a freshly fetched copy of the selected book is
        // still checked.
        if (selectedSchoolbook.id == schoolbook.id) {
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }
    }
}
