/*
 * Shows category groups as rows the user can tick, either one category at a time or a whole group
 * at once, and keeps the chosen ids in one list shared by every row. Each bind sums the group's
 * counts, picks the group icon from that list, and hands the same list to a nested
 * CategoriesSelectListAdapter for the per-category icons. After any tap the list is passed to the
 * callback and the row is rebound, so both kinds of icon follow the new state.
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
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory

class SelectCategoryGroupAdapter(private val list: List<CategoryGroup>, val onClickChildItem: (qcIds: ArrayList<Long>) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty. Each inner adapter reads this same list object and the callback receives it
     * too, so no copy is ever made.
     */
    val selectedCategoryIds = ArrayList<Long>()

    override fun getItemCount(): Int = list.size

    /**
     * The cast holds because createGroupViewHolder is the only way holders are created here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bindGroupViewHolder(holder as GroupViewHolder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            createGroupViewHolder(parent, viewType)

    /**
     * viewType is ignored because every row uses the same layout.
     */
    fun createGroupViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.errorbag_select_stat_group, parent, false)
        return GroupViewHolder(view)
    }

    fun bindGroupViewHolder(holder: GroupViewHolder, position: Int) {
        val categoryGroup = list[position]
        val title = categoryGroup.group
        val categories = categoryGroup.categories
        holder.titleTextView.text = title

        // Example: categories with counts 3 and 5 show 8; an empty group shows 0.
        var count = 0
        for (category in categories) {
            count += category.errorbagQuestionsCount
        }
        holder.countTextView.text = count.toString()
        val categoryIds = categories.map { it.id }
        // containsAll is true for an empty list, so a group with no categories is drawn as
        // checked.
        if (selectedCategoryIds.containsAll(categoryIds)) {
            holder.statusImageView.setImageResource(R.drawable.select_check)
        } else {
            holder.statusImageView.setImageResource(R.drawable.select_uncheck)
        }
        holder.topLayout.setOnClickListener {
            // Toggling the group removes all of its ids when every one is selected, otherwise adds
            // them. Both the bulk call and the helper run; each adds only ids not yet selected.
            if (selectedCategoryIds.containsAll(categoryIds)) {
                selectedCategoryIds.removeAll(categoryIds)
                removeCategories(categories)
            } else {
                selectedCategoryIds.addAll(categoryIds.filterNot { selectedCategoryIds.contains(it) })
                addCategories(categories)
            }
            onClickChildItem(selectedCategoryIds)
            // No payload-aware bind is overridden, so RecyclerView falls back to a full rebind of
            // this row.
            notifyItemChanged(position, categoryGroup)
        }
        holder.categoryListView.setExpanded(true)
        val adapter = CategoriesSelectListAdapter(categories, selectedCategoryIds)
        holder.categoryListView.setAdapter(adapter)
        // A tap on one category toggles just that id. The group icon is recomputed on rebind and
        // turns checked once all of the group's ids are present.
        holder.categoryListView.setOnItemClickListener { parent, _, categoryPosition, _ ->
            val id = (parent.adapter as CategoriesSelectListAdapter).getItem(categoryPosition).id
            if (selectedCategoryIds.contains(id)) {
                selectedCategoryIds.remove(id)
            } else {
                selectedCategoryIds.add(id)
            }
            onClickChildItem(selectedCategoryIds)
            notifyItemChanged(position, categoryGroup)
        }
    }

    /**
     * Drops every selected id that matches a category in the given list.
     */
    private fun removeCategories(list: List<QuestionCategory>) {
        selectedCategoryIds.removeAll( { list.any { qc -> qc.id ==  it} })
    }

    // Adds only the ids that are not selected yet
    private fun addCategories(list: List<QuestionCategory>) {
        val addList = mutableListOf<Long>()
        for (qc in list) {
            if (!selectedCategoryIds.contains(qc.id)) {
                addList.add(qc.id)
            }
        }
        selectedCategoryIds.addAll(addList)
    }

    /**
     * Looks up each child view once when the holder is created, so later binds reuse these
     * references.
     */
    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleTextView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_title)
        val countTextView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_count)
        val statusImageView: ImageView = itemView.findViewById(R.id.errorbag_select_stat_group_status)
        val categoryListView: ExpandableHeightListView = itemView.findViewById(R.id.errorbag_select_stat_group_list)
        val topLayout: RelativeLayout = itemView.findViewById(R.id.errorbag_select_stat_group_top)

    }
}
