/*
 * Draws one list row per Unit2, showing its name, its error-bag question count and a check icon
 * that shows whether its id is among the selected ids. The row layout is fixed when the adapter is
 * built, and each row is filled in bindView.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.widget.BaseListAdapter

/**
 * unitIds is read by reference whenever a row is drawn, so later changes show on the next redraw.
 */
class UnitSelectListAdapter(units: List<Unit2>, private val unitIds: ArrayList<Long>) : BaseListAdapter<Unit2>(units) {

    init {
        // The row layout that the base adapter uses for every row.
        layoutId = R.layout.errorbag_select_stat_group_item
    }

    override fun bindView(context: Context, convertView: View, unit: Unit2) {
        val nameTextView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_name)
        nameTextView.text = unit.name
        val countTextView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_count)
        countTextView.text = unit.errorbagQuestionsCount.toString()
        val statusImageView = convertView.findViewById<ImageView>(R.id.errorbag_select_stat_group_item_status)
        // Example: with unitIds [4, 9], unit 9 gets select_check and unit 5 gets select_uncheck.
        if (unitIds.contains(unit.id)) {
            statusImageView.setImageResource(R.drawable.select_check)
        } else {
            statusImageView.setImageResource(R.drawable.select_uncheck)
        }
    }
}
