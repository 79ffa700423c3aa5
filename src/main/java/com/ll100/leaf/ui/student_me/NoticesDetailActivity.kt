/*
 * Shows one notice. It takes the notice, class and id from the launching intent, uses the passed
 * notice or fetches it by id, then fills the views and marks the notice read on the server.
 * Teachers get an edit button when the notice has not expired and a class was passed. A result
 * from the editor is forwarded to the caller with the same code and the screen closes. Pressing
 * back returns the notice id under StudentMeFragment.requestNoticeDetail.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotterknife.bindView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.NoticeGetRequest
import com.ll100.leaf.client.NoticeMarkReadRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.LinkOpener
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_broadcast_detail)
class NoticesDetailActivity : AccountActivity() {
  companion object {
    /**
     * Serves as the request code for launching the editor, the result code checked on return, and
     * the result code forwarded to the caller.
     */
    private val editResultCode = 104

    fun requestCode() = editResultCode
  }

  private var notice: Notice? = null
  /**
   * The edit button is offered to teachers only when this is non-null.
   */
  var clazz: Grade2? = null
    private set
  /**
   * Defaults to 0 when the intent has no "noticeId"; it is read only when no notice object was
   * passed.
   */
  private var noticeId: Long = 0

  val titleTextView: TextView by bindView(R.id.broadcast_detail_title)
  val publishedOnTextView: TextView by bindView(R.id.broadcast_detail_date)
  val contentTextView: TextView by bindView(R.id.broadcast_detail_content)
  val creatorName: TextView by bindView(R.id.broadcast_detail_people)
  val editImageView: ImageView by bindView(R.id.notice_detail_content_edit)
  val categoryText: TextView by bindView(R.id.notice_detail_category_text)
  val expiredAtTextView: TextView by bindView(R.id.broadcast_detail_expired_at)
  val studentImageView: ImageView by bindView(R.id.notice_detail_student_header_image)
  val teacherImageView: ImageView by bindView(R.id.notice_detail_teacher_header_image)
  val gotoTextView: TextView by bindView(R.id.notice_go_text)

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    setToolbarTitle("")

    this.notice = intent.getSerializableExtra("notice") as Notice?
    this.clazz = intent.getSerializableExtra("clazz") as Grade2?
    this.noticeId = intent.getLongExtra("noticeId", 0)

    // Results are observed on the main thread because bindNotice writes to views; a failed load
    // only shows an alert.
    loadNotice()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ notice -> bindNotice(notice) }, { error -> alertError(error) })
  }

  private fun bindNotice(b: Notice) {
    // Kept so onBackPressed can report the id of the notice actually shown, including one fetched
    // by id.
    this.notice = b
    publishedOnTextView.text = DisplayFormat.formatDate(b.publishedAt, DisplayFormat.datePattern)
    titleTextView.text = b.title
    contentTextView.text = b.content
    creatorName.text = b.publisherName
    categoryText.text = b.categoryText.toString() + ""
    expiredAtTextView.text = DisplayFormat.formatDate(b.expiredAt, DisplayFormat.datePattern)

    // The link row appears only when url has non-whitespace text, so the non-null assertion in the
    // click handler holds.
    if (b.url.isNullOrBlank().not()) {
      gotoTextView.visibility = View.VISIBLE
      gotoTextView.setOnClickListener {
        LinkOpener.openUrl(this@NoticesDetailActivity, b.url!!)
      }
    } else {
      gotoTextView.visibility = View.GONE
    }

    // -- mark notice as read -- //
    val markReadRequest = NoticeMarkReadRequest()
    // The mark-read request is sent every time a notice is bound; success is ignored and failure
    // only alerts.
    markReadRequest.buildMultipartBuilder().setNotice(b)
    executeRequest(markReadRequest)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({}, { e -> alertError(e) })

    // For non-teachers the header images and edit button keep their layout defaults.
    if (account.isTeacher) {
      studentImageView.visibility = View.GONE
      teacherImageView.visibility = View.VISIBLE
      // Expired notices, and notices opened without a class, stay read-only.
      if (!b.isExpired && clazz != null) {
        editImageView.visibility = View.VISIBLE
        editImageView.setOnClickListener {
          startActivityForResult(intentFor<EditNoticeActivity>("notice" to b, "clazz" to clazz), requestCode())
        }
      }
    }
  }

  /**
   * A notice passed in the intent is emitted directly with no network call; otherwise the notice
   * is requested by noticeId.
   */
  private fun loadNotice(): Observable<Notice> {
    if (this.notice != null) {
      return Observable.just(notice)
    }

    val getRequest = NoticeGetRequest()
    getRequest.buildMultipartBuilder().setNoticeId(noticeId)
    return executeRequest(getRequest)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only resultCode is checked, so any child returning this code triggers the forward-and-finish
    // path.
    if (resultCode == editResultCode) {
      val editNotice = data?.getSerializableExtra("notice") as Notice
      val irNotice = Intent()
      irNotice.putExtra("notice", editNotice)
      setResult(editResultCode, irNotice)
      finish()
    }
  }

  override fun onBackPressed() {
    val ir = Intent()
    // Falls back to the intent id when no notice has been stored, for example when the fetch
    // failed.
    ir.putExtra("noticeId", notice?.id ?: noticeId)
    setResult(StudentMeFragment.requestNoticeDetail, ir)
    super.onBackPressed()
  }
}
