/*
 * Shows a horizontal row of file attachments and opens a tapped one in ImageDistinctActivity. The
 * constructor inflates the cell layout into this view, and that layout supplies the RecyclerView
 * that showAttachments fills with a fresh AttachmentAdapter on each call.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.FileUpload
import org.jetbrains.anko.intentFor
import kotterknife.bindView

class AttachmentsView(context: Context) : LinearLayout(context) {

  val attachmentsRecycleView: RecyclerView by bindView(R.id.gridView)

  init {
    LayoutInflater.from(context).inflate(R.layout.view_question_attachment_cell, this)
  }

  fun showAttachments(attachments: List<FileUpload>) {
      val attachmentsAdapter = AttachmentAdapter(context, attachments)

    attachmentsRecycleView.adapter = attachmentsAdapter
    attachmentsRecycleView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    attachmentsAdapter.notifyDataSetChanged()

    // The click position indexes the same list handed to the adapter, and that attachment's
    // fileUrl is passed under the "fileUrl" extra.
    attachmentsAdapter.setOnItemClickListener { _, _, position ->
      val attachment = attachments[position]
      context.startActivity(context.intentFor<ImageDistinctActivity>("fileUrl" to attachment.fileUrl))
    }
  }

}
