/*
 * A BaseAdapter over a fixed courseware list, one row each with the name and two markers: a badge
 * when productCode is not blank and a published mark when homeworks has a key for the courseware's
 * id.
 */
package com.ll100.leaf.ui.teacher_study

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TextbookCourseware

/**
 * Rows of a textbook's coursewares, each marked when homework was already published for it.
 */
class SummaryListView(private val coursewares: List<Courseware2>, private val homeworks: Map<Long, List<TextbookCourseware>>) : BaseAdapter() {
    override fun getCount(): Int = coursewares.size

    override fun getItem(position: Int): Courseware2 = coursewares[position]

    override fun getItemId(position: Int): Long = coursewares[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row may still show an earlier courseware's markers, so each marker's
        // visibility is set both ways below.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_text_item, parent, false)
        val courseware = coursewares[position]
        view.findViewById<TextView>(R.id.courseware_unit_text_item_name).text = courseware.name
        view.findViewById<ImageView>(R.id.courseware_vip).visibility = if (courseware.productCode.isNullOrBlank()) View.GONE else View.VISIBLE
        // Only the key counts, so an id mapped to an empty list still shows the mark.
        view.findViewById<ImageView>(R.id.courseware_unit_text_item_published).visibility = if (homeworks.containsKey(courseware.id)) View.VISIBLE else View.GONE
        return view
    }
}
