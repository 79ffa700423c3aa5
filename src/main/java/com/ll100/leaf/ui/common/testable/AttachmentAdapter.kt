/*
 * Binds each FileUpload to a view_attachment_cell_item cell and has Glide load the upload's file
 * URL into the cell's image view, center-cropped with a cross-fade.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.FileUpload

class AttachmentAdapter(private val context: Context, private val attachments: List<FileUpload>) : BaseQuickAdapter<FileUpload, BaseViewHolder>(R.layout.view_attachment_cell_item, attachments) {

    override fun convert(holder: BaseViewHolder, attachment: FileUpload) {
        val picView = holder.itemView.findViewById<ImageView>(R.id.pic_iv)
        val picUrl = attachment.fileUrl
        // Glide replaces any load still pending on the same view, so a recycled cell does not keep
        // the previous attachment's image.
        Glide.with(context).load(picUrl)
                .centerCrop().crossFade()
                .into(picView)
    }
}
