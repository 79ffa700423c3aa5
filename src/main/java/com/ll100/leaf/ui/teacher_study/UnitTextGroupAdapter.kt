/*
 * Shows an outer list of units, each row holding a nested list of that unit's unit texts rendered
 * by UnitTextAdapter. The create factory prepares the inputs. It removes units without unit texts
 * from the caller's list and groups the unit texts by unit id, so that every remaining unit has an
 * entry. Each unit's Courseware2 list is passed down to the child adapter for its published check.
 * A tap on a child row is forwarded with the row's unit.
 */
package com.ll100.leaf.ui.teacher_study

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.AccountActivity
import android.support.v7.widget.DividerItemDecoration

class UnitTextGroupAdapter(
    private val units: List<Unit2>,
    private val unitListHashMap: Map<Long, List<Courseware>>,
    val onClickChildItem: (Courseware, Unit2) -> Unit,
    private val groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,
    private val publishedHomeworkMapping: HashMap<Long, TextbookCourseware>,
    private val userBaseActivity: AccountActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The count uses units as given. Units are never filtered here, so any trimming has to happen
     * before construction.
     */
    override fun getItemCount() = units.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns UnitTextGroupViewHolder.
        bindGroupViewHolder(holder as UnitTextGroupViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createGroupViewHolder(parent, viewType)
    }

    fun createGroupViewHolder(parent: ViewGroup, viewType: Int): UnitTextGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false)
        return UnitTextGroupViewHolder(view)
    }

    fun bindGroupViewHolder(holder: UnitTextGroupViewHolder, position: Int) {
        val unit = units[position]
        val groupItemName = unit.name
        // The lookup may return null, in which case UnitTextAdapter treats the unit as having no
        // coursewares.
        val coursewares = groupedCoursewares[unit.id]
        holder.title.text = groupItemName
        val list = holder.list
        list.layoutManager = LinearLayoutManager(userBaseActivity)
        // The assertion throws when a unit has no unit texts. create removes such units first, and
        // direct construction needs the same guarantee.
        val coursewareUnitItems = unitListHashMap[unit.id]!!;
        // A fresh child adapter is built on every bind, sharing the published map across all
        // groups.
        val childItemAdapter = UnitTextAdapter(coursewareUnitItems, publishedHomeworkMapping, coursewares);
        // Added only once per RecyclerView, so rebinding a recycled holder keeps a single divider.
        if (list.itemDecorationCount == 0) {
            list.addItemDecoration(DividerItemDecoration(userBaseActivity, DividerItemDecoration.VERTICAL));
        }
        list.adapter = childItemAdapter;
        childItemAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // The position is in the child list. The assertion throws if no item exists there.
                val unitText = childItemAdapter.getItem(position)!!
                onClickChildItem(unitText, unit)
            }
        })
    }

    inner class UnitTextGroupViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView> (R.id.courseware_unit_group_title)
        val list = itemView.findViewById<RecyclerView>(R.id.courseware_unit_group_list)
    }

    companion object {
        /**
         * This mutates the caller's units list in place, so the caller's list also loses the
         * dropped units.
         */
        fun create(
            units: MutableList<Unit2>,
            onClickChildItem: (Courseware, Unit2) -> Unit,
            unitTexts: List<Courseware>,
            groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,
            publishedHomeworkMapping: HashMap<Long, TextbookCourseware>,
            userBaseActivity: AccountActivity
        ): UnitTextGroupAdapter {
            // Drop units that have no unit texts
            units.removeAll { unit -> unitTexts.find { it.unitId == unit.id} == null }
            // Unit texts with unit ids 1, 1 and 2 group into {1: [a, b], 2: [c]}. The assertion
            // throws if any unit text has a null unitId.
            val unitTextsByUnit = unitTexts.groupBy { it.unitId!! }
            // The argument order differs from create's: the grouped map goes second and the click
            // callback third.
            return UnitTextGroupAdapter(units, unitTextsByUnit, onClickChildItem, groupedCoursewares, publishedHomeworkMapping, userBaseActivity)
        }
    }
}
