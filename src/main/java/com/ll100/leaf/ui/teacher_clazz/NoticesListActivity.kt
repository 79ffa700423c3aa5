/*
 * Shows a class's notices in a list. It starts from the list passed in the intent and reloads from
 * the server on swipe-to-refresh. Every change to the list is followed by setupRecycler, which
 * builds a new adapter. Teachers also get a button that creates a notice. Tapping a row opens the
 * detail screen. When a screen started from here returns, onActivityResult uses the result code to
 * mark a notice read, replace an edited notice, or add a new one.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import kotterknife.bindView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClazzNoticesRequest
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.StudentMeFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.startActivityForResult

@Version(R.layout.activity_broadcast_list)
class NoticesListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var clazz: Clazz
    /**
     * Only this class can reassign the list. A refresh replaces it, and onActivityResult changes
     * it in place.
     */
    var notices = ArrayList<Notice>()
        private set

    val publishNoticeFloating by bindView<FloatingDraggableActionButton>(R.id.teacher_publish_notice_float)
    val noticesRecycle by bindView<RecyclerView>(R.id.broadcast_list_recycle)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_to_refresh_layout)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("")
        clazz = intent.getSerializableExtra("clazz") as Clazz
        notices = intent.getSerializableExtra("notices") as ArrayList<Notice>

        swipeRefreshLayout.setOnRefreshListener(this)

        setupRecycler()

        // Only teachers see the publish button. It starts CreateNoticeActivity with
        // ClazzActivity.noticeCode, and a result with that same code adds the new notice to the
        // list.
        if (account.isTeacher) {
            publishNoticeFloating.visibility = View.VISIBLE
            publishNoticeFloating.setOnClickListener {
                startActivityForResult<CreateNoticeActivity>(ClazzActivity.noticeCode, "clazz" to clazz)
            }
        } else {
            publishNoticeFloating.visibility = View.GONE
        }
    }

    override fun onRefresh() {
        val request = ClazzNoticesRequest()
        request.prepare().withClazz(clazz)
        // Results are moved to the main thread because the handlers touch views.
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Runs after both success and error, so the refresh spinner always stops.
                    swipeRefreshLayout.isRefreshing = false
                }.subscribe({
                    setNotices(it)
                }, {
                    alertError(it)
                })
    }

    private fun setNotices(v: ArrayList<Notice>) {
        notices = v
        // Builds a new adapter rather than updating the old one, so the new list is shown in full.
        setupRecycler()
    }

    private fun setupRecycler() {
        val adapter = NoticeAdapter(notices, this) { notice -> startNoticeDetail(notice) }
        noticesRecycle.layoutManager = LinearLayoutManager(this)
        noticesRecycle.adapter = adapter
    }

    private fun startNoticeDetail(notice: Notice) {
        startActivityForResult<NoticesDetailActivity>(StudentMeFragment.requestNoticeDetail, "notice" to notice, "clazz" to clazz)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The branch is chosen by resultCode, not requestCode. For a read result, the notice whose
        // id matches noticeId (0 if the extra is absent) is flagged as read.
        if (resultCode == StudentMeFragment.requestNoticeDetail) {
            val noticeId = data!!.getLongExtra("noticeId", 0)
            val old_notice = notices.firstOrNull { it.id == noticeId }
            old_notice!!.readed = true
        }
        // For an edit result, the returned notice takes the place of the list entry with the same
        // id, keeping its position.
        if (resultCode == NoticesDetailActivity.requestCode()) {
            var old_notice = data!!.getSerializableExtra("notice") as Notice
            var old_notice1 = notices.firstOrNull { it.id == old_notice.id }
            var index = notices.indexOf(old_notice1)
            notices[index] = old_notice
        }
        // A created notice is added at the end of the list.
        if (resultCode == ClazzActivity.noticeCode) {
            var new_notice = data!!.getSerializableExtra("notice") as Notice
            notices.add(new_notice)
        }
        // Runs once after whichever branch matched, and also when none did.
        setupRecycler()
    }

    override fun onBackPressed() {
        // Tells the caller, through requestNoticeDetail as the result code, that this screen
        // closed by going back.
        setResult(StudentMeFragment.requestNoticeDetail)
        super.onBackPressed()
    }
}
