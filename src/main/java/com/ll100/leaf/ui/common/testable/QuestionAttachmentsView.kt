/*
 * Shows and edits the file attachments of a question's first input as a horizontal list. bind must
 * run before anything else, because it sets the lateinit props and input and builds the first
 * adapter. Tapping the last cell asks for camera and storage permissions and then opens the
 * Matisse picker for the remaining slots, with the result tied to requestCode.
 * onAttachmentsUploaded appends the new files and writes the list back into the presenter's answer
 * map. Every change rebuilds the adapter.
 */
package com.ll100.leaf.ui.common.testable

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.FileUpload
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionInput
import com.tbruyelle.rxpermissions2.RxPermissions
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity
import org.jetbrains.anko.intentFor

class QuestionAttachmentsView(val fragment: AudioCell): LinearLayout(fragment.activity) {
    val userBaseActivity = fragment.userBaseActivity
    lateinit var attachmentsRecycleAdapter: QuestionAttachmentAdapter

    val attachmentsRecycleView: RecyclerView
        get() = findViewById(R.id.gridView)

    companion object {
        // The picker result comes back to the fragment under this code, so its result handling
        // must match it.
        val requestCode = 103
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_question_attachments, this)
    }

    lateinit var props: QuestionProps
    lateinit var questionInput: QuestionInput
    var attachments: MutableList<FileUpload> = mutableListOf()
    var maxAttachmentsCount = 0

    fun bind(props: QuestionProps, maxCount: Int) {
        this.props = props
        this.maxAttachmentsCount = maxCount
        // Only the first input is used. An empty input list makes first() throw.
        questionInput = props.question.inputs.first()

        val answer = props.presenter!!.findInput(questionInput.id)
        // With no stored answer, or no attachments on it, the list starts empty.
        this.attachments = (answer?.attachments as MutableList<FileUpload>?) ?: mutableListOf()

        setupAdapter()
    }

    fun onAttachmentsUploaded(event: AnswerDisplayMode) {
        // The event must be an AttachmentsEvent, otherwise the cast throws. New files go after the
        // existing ones.
        attachments = attachments.plus((event as AttachmentsEvent).attachments).toMutableList()
        setupAdapter()

        // update answer attachments property
        saveAttachmentsToProps()

    }

    private fun confirmDelete(index: Int) {
        val builder = AlertDialog.Builder(userBaseActivity)
        builder.setTitle("提示")
        builder.setMessage("确认删除该附件？")
        builder.setNegativeButton("取消") { dialog: DialogInterface?, which: Int ->
            userBaseActivity.dismissDialog()
        }
        builder.setPositiveButton("确认") { dialog: DialogInterface?, which: Int ->
            attachments.removeAt(index)
            setupAdapter()
        }
        userBaseActivity.showBuilderDialog(builder)
    }

    private fun openImagePreview(position: Int) {
        val attachment = attachments[position]
        fragment.startActivity(userBaseActivity.intentFor<ImageDistinctActivity>("fileUrl" to "file://${attachment.fileUrl}"))
    }
    private fun requestCameraPermissionAndPick() {
        RxPermissions(userBaseActivity)
            .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { granted ->
                if (granted) {
                    Matisse.from(userBaseActivity)
                        .choose(MimeType.allOf(), false)
                        .countable(true)
                        .capture(true)
                        .captureStrategy(CaptureStrategy(true, userBaseActivity.getString(R.string.file_provider)))
                        .maxSelectable(maxAttachmentsCount - attachments.size)
                        .thumbnailScale(0.85f)
                        .theme(R.style.Attachment)
                        .imageEngine(GlideEngine())
                    val intent = Intent(context, MatisseActivity::class.java)
                    fragment.startActivityForResult(intent, requestCode)
                } else {
                    // If permission is refused, only an alert is shown and the picker is not
                    // opened.
                    userBaseActivity.showAlert("该操作需要授权相机后才可以使用!")
                }
            }
    }

    private fun saveAttachmentsToProps() {
        var answer = props.presenter!!.findInput(questionInput.id)
        // If the input has no answer yet, a new one is created, so the attachments always land in
        // answerMap.
        if (answer == null) {
            answer = QuestionAnswer(questionInput)
        }
        answer.attachments = attachments
        props.presenter!!.answerMap[questionInput.id] = answer
    }

    private fun setupAdapter() {
        // A new adapter is made on each change and gets the click and delete callbacks.
        attachmentsRecycleAdapter = QuestionAttachmentAdapter(userBaseActivity, props, attachments, this::handleItemClick, this::confirmDelete)
        attachmentsRecycleView.adapter = attachmentsRecycleAdapter
        attachmentsRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.HORIZONTAL, false)
        attachmentsRecycleAdapter.notifyDataSetChanged()
    }

    private fun handleItemClick(position: Int, count: Int) {
        // Taps are refused while the presenter is playing.
        if (props.presenter!!.isPlaying) {
            userBaseActivity.showAlert("当前状态下不可上传附件")
            return
        }

        // The last of count cells is the add slot. When the list is already at
        // maxAttachmentsCount, that cell is a real attachment and is previewed instead.
        if (position == count - 1) {
            if (attachments.size == maxAttachmentsCount) {
                openImagePreview(position)
            } else {
                requestCameraPermissionAndPick()
            }
        } else {
            openImagePreview(position)
        }
    }
}
