/*
 * Shows one class, passed in the intent under "clazz" as a Grade2: its school name, id and full
 * name, plus the class's notices fetched from the server. onSessionReady must run first because it
 * sets clazz, which fetchNotices and every click handler read. Each fetch replaces notices and
 * rebuilds the list through bindNoticeList, which shows only unexpired notices. Teachers also get
 * an entry that opens CreateNoticeActivity. When a child screen returns one of three known result
 * codes, the notices are fetched again.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClazzNoticesRequest
import com.ll100.leaf.model.Notice
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.StudentMeFragment
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.NoticeAdapter
import com.ll100.leaf.ui.teacher_clazz.NoticesListActivity
import com.ll100.annotation.Version

import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult
import kotterknife.bindView

import java.io.Serializable

@Version(R.layout.activity_teacher_clazz_detail)
class ClazzActivity : AccountActivity() {

    val schoolTextView: TextView by bindView(R.id.teacher_clazz_detail_school)
    val clazzTextView: TextView by bindView(R.id.teacher_clazz_detail_clazz)
    val studentShipsRelativeLayout: RelativeLayout by bindView(R.id.teacher_clazz_detail_clazz_item_students)
    val teacherShipsRelativeLayout: RelativeLayout by bindView(R.id.teacher_clazz_detail_clazz_item_teachers)
    val createNoticeLayout: RelativeLayout by bindView(R.id.clazz_detail_create_notice_layout)
    val noticesRecycle: RecyclerView by bindView(R.id.clazz_detail_notices_recycle_view)
    val noNoticeLayout: FrameLayout by bindView(R.id.clazz_detail_notices_layout)
    val totalNoticeTextView: TextView by bindView(R.id.clazz_detail_notices_total)
    val clazzIdTextView: TextView by bindView(R.id.teacher_clazz_detail_clazz_id)

    /**
     * Assigned at the start of onSessionReady; reading it earlier throws because it is lateinit.
     */
    lateinit var clazz: Grade2
    /**
     * Holds the full fetched list, expired notices included; only the display filters them out.
     */
    var notices = arrayListOf<Notice>()

    companion object {
        // Used as the request code when opening CreateNoticeActivity, and also as one of the
        // result codes that trigger a refetch.
        val noticeCode = 105
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {

        // A missing or null extra makes this cast throw, because Grade2 here is non-null.
        clazz = intent.getSerializableExtra("clazz") as Grade2

        setToolbarTitle(clazz.fullname)

        // A null school shows an empty label instead of the text "null".
        schoolTextView.text = if (clazz.school == null) "" else "${clazz.school?.name}"
        clazzIdTextView.text = "${clazz.id}"
        clazzTextView.text = clazz.fullname


        fetchNotices()

        // Non-teachers never get a click handler, and the entry keeps whatever visibility the
        // layout gives it.
        if (account.isTeacher) {
            createNoticeLayout.visibility = View.VISIBLE
            createNoticeLayout.setOnClickListener {
                startActivityForResult(intentFor<CreateNoticeActivity>("clazz" to clazz), noticeCode)
            }
        }

        studentShipsRelativeLayout.setOnClickListener { openMemberListActivity(clazz, false) }
        teacherShipsRelativeLayout.setOnClickListener { openMemberListActivity(clazz, true) }
    }

    private fun fetchNotices() {
        val request = ClazzNoticesRequest()
        request.prepare().withClazz(clazz)
        // Results are moved to the main thread because both callbacks touch views.
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            notices = it
            bindNoticeList()
        }, {
            alertError(it)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The check is on the result code the child finishes with, not the request code. A child
        // that returns any other code leaves the shown list unchanged.
        if (resultCode == noticeCode || resultCode == StudentMeFragment.getNoticeCode() || resultCode == NoticesDetailActivity.requestCode()) {
            fetchNotices()
        }
    }

    private fun bindNoticeList() {

        // For example, with 3 fetched notices and 1 expired, the adapter gets 2. If all 3 are
        // expired, the empty placeholder shows even though notices still holds 3.
        val hasUnexpiredNotices = notices.filter { !it.isExpired }

        val adapter = NoticeAdapter(hasUnexpiredNotices, this) { notice ->
            openNoticeDetail(notice)
        }

        if (hasUnexpiredNotices.isEmpty()) {
            noNoticeLayout.visibility = View.VISIBLE
            noticesRecycle.visibility = View.GONE
        } else {
            noNoticeLayout.visibility = View.GONE
            noticesRecycle.visibility = View.VISIBLE
        }

        // The list never scrolls by itself; the surrounding layout scrolls instead
        noticesRecycle.setLayoutManager(object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        })

        noticesRecycle.adapter = adapter

        // Re-set on every bind. It passes the unfiltered notices, so the full list screen also
        // receives expired ones.
        totalNoticeTextView.setOnClickListener {
            startActivityForResult<NoticesListActivity>(StudentMeFragment.getNoticeCode(), "notices" to (notices as Serializable), "clazz" to clazz )
        }

    }

    private fun openNoticeDetail(notice: Notice) {
        // The result code this child returns is checked in onActivityResult, which decides whether
        // to refetch.
        startActivityForResult<NoticesDetailActivity>(StudentMeFragment.getNoticeCode(), "notice" to notice, "clazz" to clazz)
    }

    private fun openMemberListActivity(clazz: Grade2, teacher: Boolean) {
        val intent = Intent(this, AccountListActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        intent.putExtra("clazz", clazz as Serializable)
        // True when opened from the teachers row and false from the students row, so the same
        // screen can list either group.
        intent.putExtra("isTeacher", teacher)
        startActivity(intent)
    }
}
