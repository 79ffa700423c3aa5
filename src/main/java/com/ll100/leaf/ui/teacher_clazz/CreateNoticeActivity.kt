/*
 * Builds a notice for the class in the "clazz" extra from a title, body text and a deadline date,
 * sends it, and returns the created notice to the caller under ClazzActivity.noticeCode. The
 * deadline starts from setDefaultDeadline and can be replaced through a date picker that rejects
 * past days; the picked date is shown through refreshDeadlineText. Tapping the floating button
 * shows progress and disables the button before submitNotice runs. submitNotice's doOnTerminate
 * undoes both whether the request succeeds or fails.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.client.NoticeCreateRequest
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.joda.time.DateTime

@Version(R.layout.activity_create_notice)
class CreateNoticeActivity : AccountActivity() {
    val titleEditText: EditText by bindView(R.id.create_notice_title_edit_text)
    val deadLineAtLayout: FrameLayout by bindView(R.id.create_notice_deadline_at_item)
    val contentEditText: EditText by bindView(R.id.create_notice_content_edit_text)
    val deadlineAtTextView: TextView by bindView(R.id.create_notice_deadline_at_item_time)
    val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.create_notice_content_create_floating)
    lateinit var clazz: Clazz

    /**
     * The field is given a value here, so it is set even before onSessionReady runs. The default
     * keeps the current time of day, while a picked date is set to midnight.
     */
    var deadlineTime: DateTime = DateTime.now()
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("")
        setDefaultDeadline()

        clazz = intent.getSerializableExtra("clazz") as Clazz

        deadLineAtLayout.setOnClickListener {
            // The second argument is the picker's minimum date, so days before today cannot be
            // chosen.
            showDatePicker(deadlineTime, DateTime.now()) {
                deadlineTime = it
                refreshDeadlineText()
            }
        }

        floatingDraggableActionButton.setOnClickListener {
            showProgress("正在创建公告")
            floatingDraggableActionButton.isEnabled = false
            submitNotice()
        }
    }

    private fun submitNotice() {
        val title = titleEditText.text.toString()
        val text = contentEditText.text.toString()
        val request = NoticeCreateRequest()
        request.prepare()
                .withClazz(clazz)
                .setContent(text)
                .setTitle(title)
                .setExpiredAt(deadlineTime)

        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    floatingDraggableActionButton.isEnabled = true
                    dismissDialog()
                }
                .subscribe ({
                    finishWithNotice(it)
                }, {
                    alertError(it)
                })
    }

    private fun finishWithNotice(notice: Notice) {
        val returnIntent = Intent()
        returnIntent.putExtra("notice", notice)
        setResult(ClazzActivity.noticeCode, returnIntent)
        finish()
    }

    // Default deadline is tomorrow, moved on to Monday when tomorrow falls on a weekend.
    private fun setDefaultDeadline() {
        val tomorrow = DateTime.now().plusDays(1)
        // Joda's dayOfWeek uses ISO numbering, 1 for Monday to 7 for Sunday. A Saturday tomorrow
        // gets +2 and a Sunday gets +1, and both land on Monday.
        when (tomorrow.dayOfWeek) {
            6 -> deadlineTime = tomorrow.plusDays(2)
            7 -> deadlineTime = tomorrow.plusDays(1)
            else -> deadlineTime = tomorrow
        }
    }

    private fun showDatePicker(time: DateTime, minTime: DateTime?, callback: ((DateTime) -> Unit)) {
        // DatePicker months run 0 to 11 while Joda's monthOfYear runs 1 to 12, hence the -1 going
        // in and the +1 coming out. For March, 3 becomes 2 for the dialog and turns back into 3 in
        // the callback.
        val datePicker = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            callback.invoke(DateTime(year, (month + 1), dayOfMonth, 0, 0, 0))
        }, time.year, time.monthOfYear - 1, time.dayOfMonth)
        if (minTime != null) datePicker.datePicker.minDate = minTime.millis
        datePicker.show()
    }

    private fun refreshDeadlineText() {
        deadlineAtTextView.text = DisplayFormat.formatDate(deadlineTime.toDate(), DisplayFormat.getDatePattern())
    }
}
