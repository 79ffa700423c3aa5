/*
 * Shows one card per textbook, with each card listing its units. The header carries the title, the
 * total error-question count and a check icon. A single adapter-wide pair of lists holds the
 * selected unit ids and the checked textbook ids. Unit taps toggle one id, and header taps select
 * or clear all of a textbook's units. After each change the checked state is re-derived,
 * onClickChildItem gets the current ids, and the row is rebound to redraw it.
 */
package com.ll100.leaf.ui.student_errorbag

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.Unit2

class UnitModuleSelectAdapter(
        private val onClickChildItem: (ArrayList<Long>) -> Unit,
        private var unitModules: List<Textbook2>) : RecyclerView.Adapter<UnitModuleSelectAdapter.UnitModuleGroupViewHolder>() {

    /**
     * Selected unit ids from every textbook. The same list is handed to each UnitSelectListAdapter
     * and to the callback.
     */
    private val selectedIds: ArrayList<Long> = ArrayList()
    /**
     * Ids of textbooks drawn as checked. These are kept in step with selectedIds by the click
     * handlers.
     */
    private val selectedGroupIds: ArrayList<Long> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitModuleGroupViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.errorbag_select_stat_group, parent, false)
        return UnitModuleGroupViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return this.unitModules.size
    }

    override fun onBindViewHolder(holder: UnitModuleGroupViewHolder, position: Int) {
        val myHolder = holder
        val unitModule = this.unitModules.get(position)
        val unitModuleId = unitModule.id
        val title = unitModule.name
        val units = unitModule.units
        // Sums the units' error-question counts, so units with 2, 0 and 4 give 6.
        var count = 0
        myHolder.titleView.setText(title)

        for (unit: Unit2 in units) {
            count += unit.errorbagQuestionsCount
        }
        myHolder.countView.setText(count.toString())

        if (selectedGroupIds.contains(unitModuleId)) {
            myHolder.statusView.setImageResource(R.drawable.select_check)
        } else {
            myHolder.statusView.setImageResource(R.drawable.select_uncheck)
        }

        myHolder.listView.setExpanded(true)
        // A reused holder already has a UnitSelectListAdapter, which just receives the new units.
        if(myHolder.listView.adapter == null) {
            val listAdapter = UnitSelectListAdapter(units, selectedIds)
            myHolder.listView.adapter = listAdapter
        } else {
            val listAdapter: UnitSelectListAdapter = myHolder.listView.adapter as UnitSelectListAdapter
            listAdapter.setData(units)
        }

        // Set again on every bind so the closure holds this textbook's units, id and adapter
        // position.
        myHolder.listView.setOnItemClickListener { parent, view, itemPos, id ->
            val listAdapter: UnitSelectListAdapter = parent.adapter as UnitSelectListAdapter
            val unit: Unit2 = listAdapter.getItem(itemPos)
            val unitId = unit.id
            if (selectedIds.contains(unitId)) {
                selectedIds.remove(unitId)
            } else {
                selectedIds.add(unitId)
            }

            // Re-derives the textbook's checked state after the toggle: it is checked only if all
            // of its units are now selected.
            if (isAllSelected(units)) {
                selectedGroupIds.add(unitModuleId)
            } else {
                selectedGroupIds.remove(unitModuleId)
            }

            onClickChildItem(selectedIds)
            // The textbook is passed as the change payload, and the row is rebound so its icon and
            // list reflect the new selection.
            notifyItemChanged(position, unitModule)
        }

        // When the textbook is checked, it is unchecked and all its unit ids are removed.
        // Otherwise it is checked and only the missing unit ids are added.
        myHolder.topView.setOnClickListener {
            if (selectedGroupIds.contains(unitModuleId)) {
                selectedGroupIds.remove(unitModuleId)
                deselectItems(units)
            } else {
                selectedGroupIds.add(unitModuleId)
                selectItems(units)
            }
            onClickChildItem(selectedIds)
            // update ui
            notifyItemChanged(position, unitModule)
        }

    }

    /**
     * Returns false on the first unselected unit, and true for an empty list.
     */
    private fun isAllSelected(list: List<Unit2>): Boolean {
        for (item: Unit2 in list) {
            if (!selectedIds.contains(item.id)) {
                return false
            }
        }
        return true
    }

    private fun deselectItems(list: List<Unit2>) {
        selectedIds.removeAll { id -> list.any { it.id == id } }
    }

    /**
     * Skips ids already selected so that selectedIds holds each id at most once after a header
     * tap.
     */
    private fun selectItems(list: List<Unit2>) {
        val newlySelectedIds = list.map { unit -> unit.id }
                .filter { id -> !selectedIds.contains(id) }
        selectedIds.addAll(newlySelectedIds)
    }

    inner class UnitModuleGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_title)
        var countView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_count)
        var statusView: ImageView = itemView.findViewById(R.id.errorbag_select_stat_group_status)
        var listView: ExpandableHeightListView = itemView.findViewById(R.id.errorbag_select_stat_group_list)
        var topView: RelativeLayout = itemView.findViewById(R.id.errorbag_select_stat_group_top)
    }

}
