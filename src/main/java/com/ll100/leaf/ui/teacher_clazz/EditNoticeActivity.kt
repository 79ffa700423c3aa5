/*
 * Lets a user edit an existing notice's title, content and expiry date and send the change to the
 * server. Once the session is ready, it reads the notice and class from the intent extras and
 * fills the fields from them. The chosen deadline lives in expiredAt: the date picker writes it
 * and the label and submit button read it. On success the returned notice goes back to the caller
 * in the result intent and the screen closes. Errors go to alertError.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import kotterknife.bindView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.NoticeUpdateRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import org.joda.time.DateTime

@Version(R.layout.activity_create_notice)
class EditNoticeActivity : AccountActivity() {

    val titleEditText by bindView<EditText>(R.id.create_notice_title_edit_text)
    val deadlineAtTextView by  bindView<TextView>(R.id.create_notice_deadline_at_item_time)
    val contentEditText by bindView<EditText>(R.id.create_notice_content_edit_text)
    val deadLineAtLayout by bindView<FrameLayout>(R.id.create_notice_deadline_at_item)
    val floatingDraggableActionButton by bindView<FloatingDraggableActionButton>(R.id.create_notice_content_create_floating)

    lateinit var clazz: Clazz
    lateinit var notice: Notice
    /**
     * Starts as the notice's own expiry and is replaced by each date pick, so the label and the
     * update request always use the latest choice.
     */
    lateinit var expiredAt: DateTime
    lateinit var publishedAt: DateTime

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        notice = intent.getSerializableExtra("notice") as Notice
        clazz = intent.getSerializableExtra("clazz") as Clazz

        setToolbarTitle( "")

        expiredAt = DateTime(notice.expiredAt)
        publishedAt = DateTime(notice.publishedAt)

        updateExpiredAtText()

        titleEditText.setText(notice.title)
        contentEditText.setText(notice.content)

        // The picker's minimum is the current moment, so days before today cannot be picked. A
        // pick sets expiredAt to midnight of that day, and the label is then redrawn.
        deadLineAtLayout.setOnClickListener {  showDatePickerDialog(expiredAt, DateTime.now()) { expiredAt = it; updateExpiredAtText() }}

        floatingDraggableActionButton.setOnClickListener {
            val title = titleEditText.text.toString()
            val content = contentEditText.text.toString()

            val request = NoticeUpdateRequest()
            request.buildMultipartBuilder()
                    .setClazz(clazz)
                    .setNotice(notice)
                    .setContent(content)
                    .expandEndpoint(title)
                    .setExpired(expiredAt)
            // Runs only after the builder chain above has filled in the request. The success value
            // is the updated notice that the server sends back.
            executeRequest(request).subscribe({
                setResultAndFinish(it)
            }, {
                alertError(it)
            })
        }
    }

    private fun setResultAndFinish(notice: Notice) {
        val intent = Intent()
        intent.putExtra("notice", notice)
        // The result code is NoticesDetailActivity.requestCode().
        // NoticesListActivity.onActivityResult matches on this code to replace the edited notice
        // in its list.
        setResult(NoticesDetailActivity.requestCode(), intent)
        finish()
    }

    /**
     * Java months start at 1 but the picker's months start at 0. For example, a March value
     * (monthOfYear 3) is passed in as 2, and a picked month of 2 comes back as 3.
     */
    private fun showDatePickerDialog(time: DateTime, limitDate: DateTime?, callback: (DateTime) -> Unit) {
        // DatePicker months are zero-based
        val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    callback(DateTime(year, month + 1, dayOfMonth, 0, 0))
                },
                time.year,
                time.monthOfYear-1,
                time.dayOfMonth)

        // With a null limitDate, the picker has no lower bound.
        if (limitDate != null) {
            val datePicker = datePickerDialog.datePicker
            datePicker.minDate = limitDate.millis
        }

        datePickerDialog.show()
    }

    private fun updateExpiredAtText () {
        // Formats with the shared date pattern from DisplayFormat.
        deadlineAtTextView.text = DisplayFormat.formatDate(expiredAt.toDate(), DisplayFormat.getDatePattern())
    }
}
