/*
 * Shows one row per unit, holding the unit's name and a nested vertical list of its coursewares,
 * and passes a tapped courseware together with its unit to onClickChildItem. Units are filtered
 * once, at construction, so adapter positions index groupedUnits rather than units. Each bind
 * gives the holder's inner RecyclerView a fresh CoursewareTextAdapter over that unit's
 * coursewares, and every one of these shares answerSheetMapping so inner rows can mark finished
 * items. Factory.create only reorders its arguments into the constructor.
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
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.AccountActivity
import android.support.v7.widget.DividerItemDecoration

class CoursewareGroupAdapter(private val units: List<Unit2>, private val coursewareListHashMap: Map<Long, ArrayList<Courseware2>>, val onClickChildItem: (Courseware2, Unit2) -> Unit, private val answerSheetMapping: Map<Long, PaperSubmission>, private val userBaseActivity: AccountActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val groupedUnits: List<Unit2>

    init {
        // Keeps units whose id has a non-null entry in the map, and an empty list still counts;
        // e.g. units with ids 1, 2, 3 and map keys 1 and 3 give groupedUnits [1, 3], so position 1
        // shows unit 3.
        this.groupedUnits = units.filter { coursewareListHashMap.get(it.id) != null }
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
        // viewType is ignored because there is only one kind of row.
        return createGroupViewHolder(parent, viewType);
    }

    override fun getItemCount(): Int {
        return this.groupedUnits.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns GroupViewHolder.
        bindGroupViewHolder(holder as GroupViewHolder, position)
    }

    fun createGroupViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = (LayoutInflater.from(parent.context)).inflate(R.layout.courseware_unit_group,
                parent, false)
        return GroupViewHolder(view)
    }

    fun bindGroupViewHolder(groupViewHolder: GroupViewHolder, groupedItemIndex: Int) {
        val unit = this.groupedUnits[groupedItemIndex]
        groupViewHolder.titleView.text = unit.name

        val listView = groupViewHolder.listView
        // A new layout manager on every bind replaces the one a recycled holder had from its
        // earlier unit.
        listView.layoutManager = LinearLayoutManager(userBaseActivity)

        // Filtering in init means the entry should exist, and the empty-list fallback keeps a
        // missing one from throwing.
        val coursewareListForUnit = coursewareListHashMap.get(unit.id) ?: ArrayList<Courseware2>()
        val adapter = CoursewareTextAdapter(coursewareListForUnit, answerSheetMapping)
        // The divider is added only once per RecyclerView, so a recycled holder keeps a single one.
        if (listView.itemDecorationCount == 0) {
            listView.addItemDecoration(DividerItemDecoration(userBaseActivity, DividerItemDecoration.VERTICAL));
        }
        listView.adapter = adapter

        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(clickedAdapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
                // The item comes from the inner adapter captured by this closure, so the tap maps
                // to that unit's list; getItem returns null for an out-of-range position, which
                // the !! turns into a crash.
                val unitText = adapter.getItem(position)!!
                onClickChildItem(unitText, unit)
            }
        })
    }

    companion object Factory {
        /**
         * The parameter order differs from the constructor's, with the courseware map coming after
         * answerSheetMapping.
         */
        fun create(units: List<Unit2>, onClickChildItem: (Courseware2, Unit2) -> Unit, answerSheetMapping: Map<Long, PaperSubmission>, groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>, userBaseActivity: AccountActivity): CoursewareGroupAdapter {
            return CoursewareGroupAdapter(units, groupedCoursewares, onClickChildItem, answerSheetMapping, userBaseActivity)
        }
    }
}
