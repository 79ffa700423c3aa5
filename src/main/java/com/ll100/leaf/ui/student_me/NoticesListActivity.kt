/*
 * Lists notices. Once the session is ready, a refresh runs with the spinner shown; it requests the
 * list and rebuilds the recycler with a new adapter. Tapping a notice opens NoticesDetailActivity
 * with the class. Results from the detail, edit and add flows update the in-memory list, and the
 * recycler is then rebuilt. The publish button is always hidden here.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import kotterknife.bindView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.NoticeListRequest
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_broadcast_list)
class NoticesListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

  /**
   * Passed on to each detail screen, where it enables teacher editing.
   */
  private var clazz: Grade2? = null

  val noticesRecycle: RecyclerView by bindView(R.id.broadcast_list_recycle)
  val publishNoticeFloating: FloatingDraggableActionButton by bindView(R.id.teacher_publish_notice_float)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_to_refresh_layout)
  /**
   * Replaced wholesale by each refresh and changed in place by onActivityResult.
   */
  private var notices: MutableList<Notice> = ArrayList()

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    setToolbarTitle("")

    this.clazz = intent.getSerializableExtra("clazz") as Grade2?
    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so the spinner is set after the layout is attached, then the first load runs as if
    // the user had pulled to refresh.
    swipeRefreshLayout.post {
      swipeRefreshLayout.setRefreshing(true)
      onRefresh()
    }
    publishNoticeFloating.visibility = View.GONE
  }

  override fun onRefresh() {
      val listRequest = NoticeListRequest()
      listRequest.buildMultipartBuilder().setChannels()
      executeRequest(listRequest)
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate { swipeRefreshLayout.setRefreshing(false) }
        .subscribe({ list -> setNotices(list) }, { error -> alertError(error) })
  }

  private fun setNotices(list: ArrayList<Notice>) {
    this.notices = list
    setupRecycler()
  }

  private fun setupRecycler() {
    // A new adapter is built on every call, with openNoticeDetail as the item click callback.
    val adapter = NoticeAdapter(notices, this, ::openNoticeDetail)
    noticesRecycle.layoutManager = LinearLayoutManager(this)
    noticesRecycle.adapter = adapter
  }

  private fun openNoticeDetail(notice: Notice) {
    startActivityForResult(intentFor<NoticesDetailActivity>("notice" to notice, "clazz" to clazz), StudentMeFragment.requestNoticeDetail)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The detail screen's back press returns this code with the notice id. The matching notice is
    // flagged read locally to mirror the server-side mark-read.
    if (resultCode == StudentMeFragment.requestNoticeDetail) {
      val currentNoticeId = data!!.getLongExtra("noticeId", 0)
      val currentNotice = notices.firstOrNull{ it.id == currentNoticeId }
      currentNotice!!.readed = true
    }
    // 教师修改完班级公告后返回时
    if (resultCode == NoticesDetailActivity.requestCode()) {
      val currentNotice = data!!.getSerializableExtra("notice") as Notice
      // Replacing at the found index keeps the edited notice in its original position.
      val index = notices.indexOfFirst{ it.id == currentNotice.id }
      notices[index] = currentNotice
    }
    // 教师添加完班级公告后返回时
    if (resultCode == ClazzActivity.noticeCode) {
      val newNotice = data!!.getSerializableExtra("notice") as Notice
      // A newly added notice is appended to the end of the list.
      notices.add(newNotice)
    }

    // The recycler is rebuilt after any result, even when no code matched.
    setupRecycler()
  }

  override fun onBackPressed() {
    // Uses the detail screen's code but attaches no intent, so the caller receives null data.
    setResult(StudentMeFragment.requestNoticeDetail)
    super.onBackPressed()
  }
}
