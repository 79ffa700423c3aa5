/*
 * Fills each unit row with the unit's name and its error-question count. It is used as the nested
 * list inside UnitModuleStatAdapter.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Unit2

class UnitStatAdapter(unitModuleList: List<Unit2>) : BaseQuickAdapter<Unit2, BaseViewHolder>(R.layout.errorbag_stat_group_item, unitModuleList) {
    override fun convert(holder: BaseViewHolder, unit: Unit2) {
        val titleView: TextView = holder.itemView.findViewById(R.id.errorbag_stat_group_item_name)
        titleView.text = unit.name

        val countView: TextView = holder.itemView.findViewById(R.id.errorbag_stat_group_item_count)
        // The count is shown as plain digits, for example 0 when a unit has no error questions.
        countView.text = unit.errorbagQuestionsCount.toString()
    }

}
