/*
 * Binds each textbook's volume name into a list row and shows the check icon only on the row whose
 * id matches selectedSchoolbook.
 */
package com.ll100.leaf.ui.common.courseware

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Textbook

class SchoolbookAdapter(dataList: List<Textbook>, private val selectedSchoolbook: Textbook) : BaseQuickAdapter<Textbook, BaseViewHolder>(R.layout.courseware_unit_text_item, dataList) {

    override fun convert(holder: BaseViewHolder, schoolbook: Textbook) {
        val view = holder.itemView
        val titleTextView = view.findViewById<TextView>(R.id.courseware_unit_text_item_name)
        titleTextView.text = schoolbook.volumeName
        val imageView = view.findViewById<ImageView>(R.id.courseware_unit_text_item_check_icon)
        // Rows are matched by id rather than by instance, so a separately loaded copy of the
        // selected textbook is still checked.
        if (selectedSchoolbook.id == schoolbook.id) {
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }
    }
}
