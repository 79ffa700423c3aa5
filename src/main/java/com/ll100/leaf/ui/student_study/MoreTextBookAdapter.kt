/*
 * Shows a list of Course2 items as RecyclerView rows, each with a name, a cover image loaded by
 * Glide and a description, and passes the tapped item to onClickItem. onCreateViewHolder hands off
 * to inflateViewHolder, which inflates the row layout and looks up its child views once in
 * MoreTextBookViewHolder. onBindViewHolder casts the holder back and fills it in bindItem, reading
 * the list by position.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2

class MoreTextBookAdapter(
    private val context: Context,
    private val moreTextBooks: List<Course2>,
    val onClickItem: ((Course2) -> Unit)
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // The cast holds because onCreateViewHolder returns only MoreTextBookViewHolder and no
        // view types are told apart.
        bindItem(holder as MoreTextBookViewHolder, i)
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(group, i)
    }

    /**
     * Recycled holders get every field and a new click listener set on each bind, so a reused row
     * never shows or reports an earlier item.
     */
    fun bindItem(holder: MoreTextBookViewHolder, i: Int) {
        val textBook = moreTextBooks[i]
        holder.nameTextView.text = textBook.name

        val cover = textBook.coverUrl
        // Glide loads the cover in the background, and a new load into the same ImageView replaces
        // the one still pending for the row's previous item.
        Glide.with(context).load(cover).into(holder.coverImageView)

        holder.descriptionTextView.text = textBook.description

        holder.layoutView.setOnClickListener {
            onClickItem.invoke(textBook)
        }
    }

    override fun getItemCount(): Int = moreTextBooks.size

    fun inflateViewHolder(parent: ViewGroup, i: Int): MoreTextBookViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params, while
        // RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.study_more_recycle_item, parent, false)
        return MoreTextBookViewHolder(view)
    }

    inner class MoreTextBookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.study_more_test_name) as TextView
        val coverImageView: ImageView = itemView.findViewById(R.id.study_more_textbook_image) as ImageView
        val descriptionTextView: TextView = itemView.findViewById(R.id.study_more_test_description) as TextView
        val layoutView: RelativeLayout = itemView.findViewById(R.id.study_more_test_layout) as RelativeLayout
    }
}
