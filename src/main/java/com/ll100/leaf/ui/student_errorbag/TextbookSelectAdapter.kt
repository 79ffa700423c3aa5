/*
 * Shows one card per textbook: the title, the summed error-question count, a check icon and a
 * full-height list of its coursewares. The adapter keeps the selected courseware ids and checked
 * group ids, and every row shares them. A tap on a courseware toggles that id. A tap on the header
 * selects or clears the whole group. Either way the group's check state is recomputed, the
 * selected ids are sent to onClickChildItem, and the row is rebound.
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
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2

class TextbookSelectAdapter(
        private val onClickChildItem: (ArrayList<Long>) -> Unit,
        private val textbooks: List<Course2>) : RecyclerView.Adapter<TextbookSelectAdapter.TextbookGroupViewHolder>() {

    /**
     * Selected courseware ids across all groups. This same list object is passed to each row's
     * CoursewareSelectListAdapter and to onClickChildItem, so those receive the live list, not a
     * copy.
     */
    private val selectedIds: ArrayList<Long> = ArrayList()
    /**
     * Ids of textbooks whose header shows the check icon. Only the two click handlers change it.
     */
    private val selectedGroupIds: ArrayList<Long> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextbookGroupViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.errorbag_select_stat_group, parent, false)
        return TextbookGroupViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return this.textbooks.size
    }

    override fun onBindViewHolder(holder: TextbookGroupViewHolder, position: Int) {
        val myHolder = holder
        val textbookGroup = this.textbooks[position]
        val textbookGroupId = textbookGroup.id
        val title = textbookGroup.name
        val coursewares = textbookGroup.coursewares
        // The header count is the sum over the coursewares, so counts 3 and 5 show 8, and an empty
        // group shows 0.
        var count = 0
        myHolder.titleView.setText(title)

        for (courseware: Courseware2 in coursewares) {
            count += courseware.errorbagQuestionsCount
        }
        myHolder.countView.setText(count.toString())

        if (selectedGroupIds.contains(textbookGroupId)) {
            myHolder.statusView.setImageResource(R.drawable.select_check)
        } else {
            myHolder.statusView.setImageResource(R.drawable.select_uncheck)
        }

        myHolder.listView.setExpanded(true)
        // A recycled holder keeps its list adapter, so only its data is swapped rather than a new
        // adapter being built.
        if(myHolder.listView.adapter == null) {
            val listAdapter = CoursewareSelectListAdapter(coursewares, selectedIds)
            myHolder.listView.adapter = listAdapter
        } else {
            val listAdapter: CoursewareSelectListAdapter = myHolder.listView.adapter as CoursewareSelectListAdapter
            listAdapter.setData(coursewares)
        }
        // Listeners are reattached on each bind so they capture this row's coursewares, id and
        // position, not those of the row the holder showed before.
        myHolder.listView.setOnItemClickListener { parent, view, itemPos, id ->
            val listAdapter: CoursewareSelectListAdapter  = parent.adapter as CoursewareSelectListAdapter
            val courseware: Courseware2 = listAdapter.getItem(itemPos)
            val coursewareId = courseware.id
            if (selectedIds.contains(coursewareId)) {
                selectedIds.remove(coursewareId)
            } else {
                selectedIds.add(coursewareId)
            }

            // The group is checked exactly when every courseware in it is selected, so unticking
            // one child unchecks the group.
            if (isAllSelected(coursewares)) {
                selectedGroupIds.add(textbookGroupId)
            } else {
                selectedGroupIds.remove(textbookGroupId)
            }

            onClickChildItem(selectedIds)
            // update ui
            notifyItemChanged(position, textbookGroup)
        }

        // A header tap flips the group. If it was checked, it and all its coursewares are
        // deselected. Otherwise it is checked and any coursewares not yet selected are added.
        myHolder.topView.setOnClickListener {
            if (selectedGroupIds.contains(textbookGroupId)) {
                selectedGroupIds.remove(textbookGroupId)
                deselectItems(coursewares)
            } else {
                selectedGroupIds.add(textbookGroupId)
                selectItems(coursewares)
            }
            onClickChildItem(selectedIds)
            // update ui
            notifyItemChanged(position, textbookGroup)
        }

    }

    /**
     * Stops at the first courseware missing from selectedIds. An empty list yields true.
     */
    private fun isAllSelected(list: List<Courseware2>): Boolean {
        for (item: Courseware2 in list) {
            if (!selectedIds.contains(item.id)) {
                return false
            }
        }
        return true
    }

    private fun deselectItems(list: List<Courseware2>) {
        selectedIds.removeAll { id -> list.any { it.id == id } }
    }

    /**
     * Ids already present are filtered out, so a header tap adds no duplicates.
     */
    private fun selectItems(list: List<Courseware2>) {
        val newlySelectedIds = list.map { courseware -> courseware.id }
                .filter { id -> !selectedIds.contains(id) }
        selectedIds.addAll(newlySelectedIds)
    }

    inner class TextbookGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_title)
        var countView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_count)
        var statusView: ImageView = itemView.findViewById(R.id.errorbag_select_stat_group_status)
        var listView: ExpandableHeightListView = itemView.findViewById(R.id.errorbag_select_stat_group_list)
        var topView: RelativeLayout = itemView.findViewById(R.id.errorbag_select_stat_group_top)
    }

}
