/*
 * Shows each textbook as a titled section holding a nested vertical list of its units, separated
 * by dividers. A tap on a unit hands that Unit2 to onClickChildItem. No selection is kept here.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.Unit2
import android.support.v7.widget.DividerItemDecoration

class UnitModuleStatAdapter(
    unitModuleLists: List<Textbook2>,
    private val onClickChildItem: (Unit2) -> Unit,
    private val context: Context
) : BaseQuickAdapter<Textbook2, BaseViewHolder>(R.layout.errorbag_stat_group, unitModuleLists) {

    override fun convert(holder: BaseViewHolder, unitModule: Textbook2) {
        val recyclerView: RecyclerView = holder.itemView.findViewById(R.id.errorbag_stat_group_list)
        val titleView: TextView = holder.itemView.findViewById(R.id.errorbag_stat_group_title)
        titleView.text = unitModule.name

        // The layout manager is set each time a row is bound, because the nested RecyclerView may
        // belong to a recycled holder; the divider is added only once per RecyclerView.
        recyclerView.layoutManager = LinearLayoutManager(context)
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        }


        val units = unitModule.units
        // A fresh UnitStatAdapter is built on every bind, so the nested list always shows this
        // textbook's units even in a recycled holder.
        val unitStatAdapter = UnitStatAdapter(units)

        recyclerView.adapter = unitStatAdapter
        // The clicked position indexes into the units list captured for this bind, which is the
        // same list the nested adapter was built from.
        unitStatAdapter.setOnItemClickListener { adapter, view, position ->
            onClickChildItem.invoke(units[position])
        }

    }
}
