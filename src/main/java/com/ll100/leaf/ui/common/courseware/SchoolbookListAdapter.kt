/*
 * Shows each textbook's series as a plain row. A tap is reported through onItemClick as the index
 * of the tapped row, so the caller maps that index back to its own list.
 */
package com.ll100.leaf.ui.common.courseware

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Textbook

class SchoolbookListAdapter(private val textbooks: List<Textbook>, val onItemClick: (Int) -> Unit)
  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    bindTextbook(holder as SchoolbookViewHolder, position)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return inflateViewHolder(parent, viewType)
  }

  fun inflateViewHolder(parent: ViewGroup, viewType: Int): SchoolbookViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_schoolbook_list_item, parent, false)
    return SchoolbookViewHolder(view)
  }

  fun bindTextbook(holder: SchoolbookViewHolder, position: Int) {
    // position is below textbooks.size, because RecyclerView only binds positions below
    // getItemCount.
    val schoolbook = textbooks[position]
    holder.titleView.text = schoolbook.series
    // Each bind sets a new listener that replaces the one from the holder's previous position, so
    // the index sent is the one captured at this bind.
    holder.titleView.setOnClickListener {
      onItemClick.invoke(position)
    }
  }

  override fun getItemCount(): Int {
    return textbooks.size
  }

  inner class SchoolbookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.courseware_schoolbook_list_item_title)
  }
}
