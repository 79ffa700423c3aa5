/*
 * Shows one row per unit, holding the unit's name and a nested list of its Courseware texts, and
 * passes a tapped text with its unit to onClickChildItem. Unlike CoursewareGroupAdapter, it does
 * no filtering of its own: positions index units directly, so every unit given to the constructor
 * must have an entry in unitListHashMap. Factory.create ensures this by pruning the caller's list
 * and grouping the texts by unitId.
 */
package com.ll100.leaf.ui.student_study

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.AccountActivity
import android.support.v7.widget.DividerItemDecoration

class UnitTextGroupAdapter(private val units: MutableList<Unit2>, private val unitListHashMap: Map<Long, List<Courseware>>, val onClickChildItem: (Courseware, Unit2) -> Unit, private val userBaseActivity: AccountActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        // This counts every unit passed in, so any unit without texts must already have been
        // removed.
        return this.units.size
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val listView: RecyclerView

        init {
            titleView = itemView.findViewById(R.id.courseware_unit_group_title) as TextView
            listView = itemView.findViewById(R.id.courseware_unit_group_list) as RecyclerView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createGroupViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindGroupViewHolder(holder as GroupViewHolder, position)
    }

    fun createGroupViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = (LayoutInflater.from(parent.context)).inflate(R.layout.courseware_unit_group,
                parent, false)
        return GroupViewHolder(view)
    }

    fun bindGroupViewHolder(groupViewHolder: GroupViewHolder, groupedItemIndex: Int) {
        val nowUnit = this.units[groupedItemIndex]
        val nowUnitName = nowUnit.name
        // This is null for a unit that has no entry, and the !! when the adapter is built then
        // throws.
        val unitTexts = this.unitListHashMap.get(nowUnit.id)
        groupViewHolder.titleView.text = nowUnitName

        val listView = groupViewHolder.listView
        // A fresh layout manager on each bind replaces the one left on a recycled holder.
        listView.layoutManager = LinearLayoutManager(userBaseActivity)

        val adapter = UnitTextAdapter(unitTexts!!)
        listView.adapter = adapter
        // Added only once per RecyclerView, so recycled holders keep a single divider.
        if (listView.itemDecorationCount == 0) {
            listView.addItemDecoration(DividerItemDecoration(userBaseActivity, DividerItemDecoration.VERTICAL));
        }

        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(clickedAdapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
                // getItem reads from this bind's inner adapter, so the text belongs to nowUnit's
                // list.
                val unitText = adapter.getItem(position)!!
                onClickChildItem(unitText, nowUnit)
            }
        })
    }

    companion object Factory {
        /**
         * removeAll changes the caller's list in place, and the adapter then keeps that same list.
         */
        fun create(units: MutableList<Unit2>, onClickChildItem: (Courseware, Unit2) -> Unit, unitTexts: List<Courseware>, userBaseActivity: AccountActivity): UnitTextGroupAdapter {
            // Drop units that have no unit texts
            units.removeAll { unit -> unitTexts.none { it.unitId == unit.id } }
            // Throws if any text has a null unitId. Example: texts with unitIds [1, 1, 4] and
            // units [1, 2, 4] leave units as [1, 4] and the map as {1: [first two], 4: [third]},
            // and groupBy keeps each unit's texts in their input order.
            val unitTextMap = unitTexts.groupBy { it.unitId!! }
            return UnitTextGroupAdapter(units, unitTextMap, onClickChildItem, userBaseActivity)
        }
    }
}
