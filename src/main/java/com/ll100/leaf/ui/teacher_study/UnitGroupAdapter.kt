/*
 * Shows an outer list of units, each row holding a nested RecyclerView of that unit's coursewares
 * rendered by CoursewareItemAdapter. The units to show are filtered once, at construction, against
 * the courseware map. Later changes to either input do not alter which rows appear. Each bind
 * builds a fresh layout manager and child adapter for the row. A tap on a child row is forwarded
 * to onItemClick together with the unit that row belongs to.
 */
package com.ll100.leaf.ui.teacher_study

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.AccountActivity
import android.support.v7.widget.DividerItemDecoration
import com.chad.library.adapter.base.BaseQuickAdapter

class UnitGroupAdapter(
    private val units: List<Unit2>,
    private val coursewareListHashMap: Map<Long, ArrayList<Courseware2>>,
    private val publishedHomeworkMapping: HashMap<Long, List<TextbookCourseware>>,
    val onItemClick: (Courseware2, Unit2) -> Unit,
    private val userBaseActivity: AccountActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Only units that have coursewares are shown
    private val visibleUnits = units.filter {coursewareListHashMap[it.id] != null }

    /**
     * The count comes from the filtered list, so adapter positions index visibleUnits, not units.
     */
    override fun getItemCount() = visibleUnits.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns UnitGroupViewHolder; there
        // is a single view type.
        bindGroupViewHolder(holder as UnitGroupViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createGroupViewHolder(parent, viewType)
    }

    fun bindGroupViewHolder(holder: UnitGroupViewHolder, position: Int): Unit {
        val unit = visibleUnits[position];
        holder.title.text = unit.name
        val list = holder.list;
        // A new layout manager is set on every bind and replaces the one left by the holder's
        // previous unit.
        list.layoutManager = LinearLayoutManager(userBaseActivity)
        // Visible units had a map entry when the filter ran, so the empty fallback only guards the
        // lookup.
        var coursewareUnitItems = coursewareListHashMap[unit.id] ?: ArrayList<Courseware2>();
        // The divider is added only once per RecyclerView, so a recycled holder keeps a single one.
        if (list.itemDecorationCount == 0) {
            list.addItemDecoration(DividerItemDecoration(userBaseActivity, DividerItemDecoration.VERTICAL));
        }
        // Every child adapter shares the same published-homework map, so all rows judge publish
        // state against one source.
        var childItemAdapter = CoursewareItemAdapter(coursewareUnitItems, publishedHomeworkMapping, userBaseActivity);
        list.adapter = childItemAdapter;
        childItemAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // The position is within the child list. The non-null assertion throws if no item
                // exists there.
                val courseware2 = childItemAdapter.getItem(position)!!
                // The captured unit is the one from this bind, so a recycled holder reports its
                // current unit.
                onItemClick(courseware2, unit)
            }
        })
    }

    fun createGroupViewHolder(parent: ViewGroup, viewType: Int): UnitGroupViewHolder {
        // Inflating with attachToRoot false leaves it to RecyclerView to attach the row view.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false)
        return UnitGroupViewHolder(view)
    }

    inner class UnitGroupViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView> (R.id.courseware_unit_group_title);
        val list = itemView.findViewById<RecyclerView>(R.id.courseware_unit_group_list);
    }

    companion object {
        /**
         * Forwards its arguments to the constructor unchanged.
         */
        fun create(
            units: List<Unit2>,
            groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,
            publishedHomeworkMapping: HashMap<Long, List<TextbookCourseware>>,
            onItemClick:(Courseware2, Unit2) -> Unit,
            userBaseActivity: AccountActivity
        ): UnitGroupAdapter {
            return UnitGroupAdapter(units, groupedCoursewares, publishedHomeworkMapping, onItemClick, userBaseActivity)
        }
    }
}
