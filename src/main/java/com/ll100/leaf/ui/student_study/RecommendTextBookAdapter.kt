/*
 * Shows recommended Course2 items as RecyclerView rows with a name and a Glide-loaded cover, and
 * passes the tapped item to onClickItemAction. inflateViewHolder inflates the row layout and
 * caches its two views in RecommendTextBookViewHolder. bindItem fills a holder from the list entry
 * at the bound position.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2

class RecommendTextBookAdapter(
    private val context: Context,
    private val recommendTextBooks: List<Course2>,
    val onClickItemAction: ((Course2)  -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // Only RecommendTextBookViewHolder is ever created here, so the cast cannot fail.
        bindItem(holder as RecommendTextBookViewHolder, i)
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(group, i)
    }

    /**
     * The count is read from the list on each call, so the list must not change without a notify
     * call, or bindItem could index past its end.
     */
    override fun getItemCount(): Int = recommendTextBooks.size

    fun inflateViewHolder(parent: ViewGroup, i: Int): RecommendTextBookViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.study_recommend_recycle_item, parent, false)
        return RecommendTextBookViewHolder(view)
    }

    /**
     * Each bind replaces the cover, the name and the listener, so a recycled row reflects only its
     * current item.
     */
    fun bindItem(holder: RecommendTextBookViewHolder, i: Int) {
        val recommendTextBook = recommendTextBooks[i]
        val coverImageView = holder.coverImageView
        val url = recommendTextBook.coverUrl
        Glide.with(context).load(url).into(holder.coverImageView)
        holder.nameTextView.text = recommendTextBook.name

        // The listener is set on the whole row and captures this position's item, so a tap
        // anywhere in the row reports that item.
        holder.itemView.setOnClickListener {
            onClickItemAction.invoke(recommendTextBook)
        }
    }

    inner class RecommendTextBookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.recommend_name_text) as TextView
        val coverImageView: ImageView = itemView.findViewById(R.id.recommend_textbook_image) as ImageView
    }
}
