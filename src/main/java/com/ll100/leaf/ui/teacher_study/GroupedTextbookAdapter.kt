/*
 * Turns a map of grouping name to textbooks into a RecyclerView with one row per group. Each row
 * holds its own nested RecyclerView fed by a MoreTextBookAdapter, which gets the same onClickItem.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.ui.student_study.MoreTextBookAdapter

/**
 * One row per grouping, titled with its name, listing that group's textbooks; a tap passes the
 * textbook to onClickItem.
 */
class GroupedTextbookAdapter(
    groups: Map<String?, List<Course2>>,
    private val context: Context,
    val onClickItem: (Course2) -> Unit
) : RecyclerView.Adapter<GroupedTextbookAdapter.GroupViewHolder>() {
    /**
     * The map is copied once into a list of pairs in its iteration order, so a position always
     * names the same group while the adapter lives.
     */
    private val groups = groups.toList()

    override fun getItemCount(): Int = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        return GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false))
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        // A null grouping key leaves the title empty.
        val (grouping, textbooks) = groups[position]
        holder.title.text = grouping
        // A recycled holder gets a new layout manager and adapter on every bind, so it never keeps
        // the textbooks of the group it showed before.
        holder.list.layoutManager = LinearLayoutManager(context)
        // The inner list does no scrolling of its own; the outer list scrolls.
        holder.list.isNestedScrollingEnabled = false
        holder.list.adapter = MoreTextBookAdapter(context, textbooks, onClickItem)
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val list: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }
}
