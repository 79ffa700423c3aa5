/*
 * Shows one notice in a dialog that cannot be cancelled and tells the server it was read when the
 * user closes it. showTodaysNotices compares today's date with userStore.noticeCheckedOn, fetches
 * at most one unread modal notice, shows it, and stores the date only when a notice was shown.
 * Both buttons call markAsRead before dismissing. The go button is set up only when the notice has
 * a non-blank url, and it opens that url through LinkOpener. Failures in either request go to the
 * owning activity's alertError.
 */
package com.ll100.leaf.ui.common.widget

import android.app.AlertDialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.NoticeListRequest
import com.ll100.leaf.client.NoticeMarkReadRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.LinkOpener
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import org.joda.time.LocalDate

class NoticeDialog(val userBaseActivity: AccountActivity, val notice: Notice) : AlertDialog(userBaseActivity) {

    /**
     * These getters use !!, so they throw if read before setContentView in onCreate.
     */
    val titleTextView: TextView
        get() = findViewById<TextView>(R.id.notice_dialog_title)!!

    val publishNameTextView: TextView
        get() = findViewById<TextView>(R.id.dialog_publish_name)!!

    val publishTimeTextView: TextView
        get() = findViewById<TextView>(R.id.dialog_publish_time)!!

    val contentTextView: TextView
        get() = findViewById<TextView>(R.id.notice_dialog_content)!!

    val dismissButton: Button
        get() = findViewById<Button>(R.id.notice_dialog_dismiss_button)!!

    val leaveForButton: Button
        get() = findViewById<Button>(R.id.notice_dialog_go_button)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_notice)
        // Back and outside touches cannot close the dialog, so only the buttons, which both mark
        // the notice read, dismiss it.
        setCancelable(false)

        titleTextView.text = notice.title
        publishNameTextView.text = notice.publisherName
        publishTimeTextView.text = DisplayFormat.formatDateChina(notice.publishedAt, DisplayFormat.dateTimePattern)
        contentTextView.text = notice.content
        // Lets long notice text scroll inside the TextView.
        contentTextView.movementMethod = ScrollingMovementMethod.getInstance()

        this.dismissButton.setOnClickListener {
            markAsRead()
            dismiss()
        }

        val url = notice.url
        if (!url.isNullOrBlank()) {
            leaveForButton.visibility = View.VISIBLE
            leaveForButton.setOnClickListener {
                markAsRead()
                // Re-reads notice.url, which was checked non-blank just above.
                LinkOpener.openUrl(userBaseActivity, notice.url!!)
                dismiss()
            }
        }
    }

    private fun markAsRead() {
        val request = NoticeMarkReadRequest()
        request.buildMultipartBuilder().setNotice(notice)
        // The success result is ignored, and dismiss does not wait for this request to finish.
        userBaseActivity.executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({}, {
            userBaseActivity.alertError(it)
        })
    }

    companion object {
        // Shows at most one unread notice, once per day
        fun showTodaysNotices(activity: AccountActivity) {
            // toDate gives the start of today's date, so every call on the same day yields an
            // equal value.
            val noticeDate = LocalDate.now().toDate()

            if (noticeDate == activity.userStore.noticeCheckedOn.value) {
                return
            }

            val request = NoticeListRequest()
            // Asks for a single unread, available, modal notice.
            request.buildMultipartBuilder().setChannels().setModal(true).setLimit(1).setAvailableFilter().setUnreadOnly()
            activity.executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ notices ->
                if (notices.isNotEmpty()) {
                    val currentDialog = NoticeDialog(activity, notices.first())
                    currentDialog.show()

                    // Storing the date only after a dialog appears means a day with no unread
                    // notice is queried again on the next call.
                    activity.userStore.noticeCheckedOn.value = noticeDate
                }
            }, {
                activity.alertError(it)
            })
        }
    }

}
