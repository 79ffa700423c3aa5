/*
 * A grid adapter for a question's photo attachments. Each FileUpload is shown as a local image
 * with a remove icon, and one extra camera cell follows while more attachments are allowed. Taps
 * are not handled here: they go to the two callbacks with the cell's position, and a picture tap
 * also passes the item count. The adapter reads the attachments list it was given, so whoever
 * changes that list must notify the adapter.
 */
package com.ll100.leaf.ui.common.testable

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.FileUpload
import com.ll100.leaf.ui.common.AccountActivity

class QuestionAttachmentAdapter(val userBaseActivity: AccountActivity,
                   private val props: QuestionProps,
                   private val attachments: MutableList<FileUpload>,
                   val onItemClicked: (position: Int, count: Int) -> Unit?,
                   val onRemoveIconClicked: (position: Int) -> Unit?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // The cast holds because onCreateViewHolder creates only AttachmentViewHolder.
    bindItemView(holder as AttachmentViewHolder, position)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return createItemView(parent, viewType)
  }

  fun createItemView(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_grid_item, parent, false)
    return AttachmentViewHolder(view)
  }

  /**
   * One extra trailing cell acts as the add-photo slot until the attachment count reaches the
   * question's maximum.
   */
  override fun getItemCount(): Int {
    val count = attachments.size + 1
    // For example, with a maximum of 3, two attachments give 3 cells with the camera cell last,
    // and three attachments give 3 cells with no camera cell.
    return if (attachments.size >= props.question.maxAttachmentsCount) attachments.size else count
  }

  fun bindItemView(holder: AttachmentViewHolder, position: Int) {
    val removeIcon = holder.removeIconView
    val pic = holder.picView
    // Positions past the attachments are the camera slot, which has no remove icon.
    if (position < attachments.size) {
      // Attachments hold local paths, so the file scheme is prefixed for loading.
      val url = "file://" + attachments[position].fileUrl
      userBaseActivity.runOnUiThread {
        Glide.with(userBaseActivity).load(url).centerCrop().crossFade().into(pic)
      }
      removeIcon.visibility = View.VISIBLE
    } else {
      removeIcon.visibility = View.GONE
      pic.setImageResource(R.drawable.ic_photo_camera)
    }
    // The listener captures itemCount at bind time, so the receiver sees the count as it was when
    // the item was bound.
    pic.setOnClickListener { view ->
      onItemClicked(position, itemCount)
    }


    // The icon is GONE on the camera cell, so in practice this fires only for positions below
    // attachments.size.
    removeIcon.setOnClickListener { view ->
      onRemoveIconClicked(position)
    }
  }

  /**
   * Looks up the picture view and the remove-icon view once per holder, so binding does not search
   * the layout again.
   */
  inner class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val picView: ImageView
    val removeIconView: ImageView

    init {
      picView = itemView.findViewById(R.id.pic_iv) as ImageView
      removeIconView = itemView.findViewById(R.id.pic_remove_icon) as ImageView
    }
  }
}
