/*
 * Shows a list of editions, each row holding the edition's title over a nested list of the
 * schoolbooks that belong to it. Schoolbooks are grouped by edition id once, at construction.
 * Binding a row looks up the edition at that position, then gives the row's inner list a fresh
 * layout manager and a SchoolbookAdapter for the matching group. A tap inside an inner list is
 * passed up through onItemClick with the tapped Textbook.
 */
package com.ll100.leaf.ui.common.courseware

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Edition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.AccountActivity
import android.support.v7.widget.DividerItemDecoration

class CoursewareEditionAdapter(private val editions: List<Edition>, schoolbooks: List<Textbook>, val onItemClick: (Textbook) -> Unit, private val selectedSchoolbook: Textbook, private val userBaseActivity: AccountActivity)
  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Built once, so schoolbooks passed later are never seen. For example, schoolbooks with edition
   * ids 3, 3, 5 give {3: [first, second], 5: [third]}, keeping input order within each group.
   */
  private val schoolbookEditionMap = schoolbooks.groupBy { it.edition.id }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // onCreateViewHolder only ever returns UnitGroupViewHolder, so this cast matches every holder
    // it is given.
    bindUnitGroup(holder as CoursewareEditionAdapter.UnitGroupViewHolder, position)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return inflateViewHolder(parent, viewType)
  }

  fun inflateViewHolder(parent: ViewGroup, viewType: Int): CoursewareEditionAdapter.UnitGroupViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false)
    return UnitGroupViewHolder(view)
  }

  fun bindUnitGroup(holder: UnitGroupViewHolder, position: Int) {
    val schoolbookEdition = editions[position]
    val title = schoolbookEdition.name
    // This is null when no schoolbook carries this edition's id.
    val schoolbookEditionList = schoolbookEditionMap[schoolbookEdition.id]
    holder.titleView.text = title
    // An edition with no schoolbooks shows its title over an empty list, not what a recycled
    // holder showed before.
    if (schoolbookEditionList != null) {
      // A new layout manager on each bind replaces the one left from the holder's previous row.
      holder.listView.layoutManager = LinearLayoutManager(userBaseActivity)
      // The divider is added only once to the reused inner list, so recycled holders keep a single
      // one.
      if (holder.listView.itemDecorationCount == 0) {
        holder.listView.addItemDecoration(DividerItemDecoration(userBaseActivity, DividerItemDecoration.VERTICAL))
      }
      val schoolbookEditionListAdapter = SchoolbookAdapter(schoolbookEditionList, selectedSchoolbook)
      holder.listView.adapter = schoolbookEditionListAdapter
      // Here position is the index inside the inner list, not the edition row. getItem is asserted
      // non-null.
      schoolbookEditionListAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
        onItemClick.invoke(schoolbookEditionListAdapter.getItem(position)!!)
      })
    } else {
      holder.listView.adapter = null
    }
  }

  override fun getItemCount(): Int {
    return editions.size
  }

  inner class UnitGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
    val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
  }
}
