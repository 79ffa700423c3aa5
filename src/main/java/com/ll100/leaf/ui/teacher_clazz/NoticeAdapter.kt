/*
 * Feeds a RecyclerView with notice rows. Each row is inflated from one item layout and filled from
 * the notice at its position. Tapping a row hands that notice to the callback supplied by the
 * caller. The list passed in is read directly by index and size, so it must not change without the
 * adapter being told.
 */
package com.ll100.leaf.ui.teacher_clazz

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
 * intentToDetail receives the notice of whichever row is tapped; the adapter itself does no
 * navigation.
 */
class NoticeAdapter(private val notices: List<Notice>,
                       private val context: Context,
                       val intentToDetail: (Notice) -> Unit) : RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder>() {

    override fun onBindViewHolder(holder: NoticeAdapter.NoticeViewHolder, position: Int) {
        bindNotice(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeAdapter.NoticeViewHolder {
        return createNoticeViewHolder(parent, viewType)
    }

    fun createNoticeViewHolder(parent: ViewGroup, viewType: Int): NoticeAdapter.NoticeViewHolder {
        // Inflating against the parent with attachToRoot false gives the row the RecyclerView's
        // layout params and leaves attaching it to the RecyclerView.
        return NoticeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.clazz_notices_recycle_item, parent, false))
    }


    fun bindNotice(holder: NoticeViewHolder, position: Int) {
        val notice = notices[position]
        holder.publisherNameTexView.text = "[" + notice.publisherName + "]"
        holder.titleTextView.text = notice.title
        // Both branches set the color explicitly because a recycled holder keeps the color of the
        // notice it showed before; expired notices are gray and all others black.
        if (notice.isExpired) {
            holder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
        } else {
            holder.titleTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
        holder.publishedAtTextView.text = DisplayFormat.formatDate(notice.publishedAt, DisplayFormat.getDatePattern())
        // The listener is replaced on every bind, so a recycled row reports the notice it
        // currently shows, not the one it was created for.
        holder.itemView.setOnClickListener {
            intentToDetail(notice)
        }

    }

    override fun getItemCount(): Int {
        return notices.size
    }

    inner class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These views are looked up once per holder and reused for every bind.
         */
        val publisherNameTexView = itemView.findViewById<TextView>(R.id.broadcast_item_category_text)
        val titleTextView = itemView.findViewById<TextView>(R.id.broadcast_item_title)
        val publishedAtTextView = itemView.findViewById<TextView>(R.id.broadcast_item_published_on)

    }
}
