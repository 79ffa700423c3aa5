/*
 * Shows a list of notices in a RecyclerView, one inflated row per notice, with its category in
 * brackets, its title and its formatted publish date. Read state only changes the title color.
 * Tapping a row hands that notice to the intentToDetail callback given by the caller, which
 * decides what opening it means.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Notice

/**
 * The list is kept by reference, so changes the caller makes to it show only after the caller
 * notifies the adapter.
 */
class NoticeAdapter(private val notices: MutableList<Notice>, private val context: Context, val intentToDetail: (Notice) -> Unit) : RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder>() {

    override fun getItemCount(): Int {
        return notices.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
        val noticeLayout = LayoutInflater.from(parent.context).inflate(R.layout.broadcast_recycle_item, parent, false)
        return NoticeViewHolder(noticeLayout)
    }

    override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
        val notice = notices[position]
        // A category text of "News" shows as "[News]".
        holder.categoryTexView.text = "[" + notice.categoryText + "]"
        holder.titleTextView.text = notice.title
        holder.publishedOnTextView.text = DisplayFormat.formatDate(notice.publishedAt, DisplayFormat.getDatePattern())

        // Both branches set a color, so a recycled row never keeps the color of the notice it
        // showed before.
        if (!notice.readed) {
            holder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
        } else {
            holder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
        }

        // The listener captures this position's notice, so rebinding a recycled row replaces it
        // with the new one.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                intentToDetail(notice)
            }
        })
    }

    inner class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val categoryTexView: TextView = itemView.findViewById(R.id.broadcast_item_category_text)
        val titleTextView: TextView = itemView.findViewById(R.id.broadcast_item_title)
        val publishedOnTextView: TextView = itemView.findViewById(R.id.broadcast_item_published_on)

    }
}
