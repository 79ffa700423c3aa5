package com.ll100.leaf.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_me.MemberChargeTabActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.ui.student_me.StudentMeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun aNoticeOpenedFromTheListIsShownAndMarkedReadOnTheServer() {
        val main = AppDriver.login<StudentMainActivity>("student", "student123")
        // Page 3 of the main pager holds StudentMeFragment; single() fails if that fragment is
        // missing or present twice.
        main.viewPager.currentItem = 3
        layout(main)
        val me = main.fragmentManager.fragments.filterIsInstance<StudentMeFragment>().single()
        // This is the unread count before any notice is opened. Once the detail is shown, the
        // server's count must drop to 1.
        assertEquals("2 条未读", me.noticesCountTextView.text.toString())
        me.noticesLayout.performClick()
        val list = AppDriver.follow<NoticesListActivity>()
        AppDriver.waitUntil("the notices") { layout(list); AppDriver.texts(list).contains("本周作业安排") }
        // Child 1 is the second laid-out row. Its detail must show that notice's title, body and
        // sender.
        list.noticesRecycle.getChildAt(1).performClick()
        val detail = AppDriver.follow<NoticesDetailActivity>()
        AppDriver.settle()
        assertTrue(AppDriver.texts(detail).containsAll(listOf("本周作业安排", "请在周五前完成 Unit 1 作业。", "张老师")))
        // The notice is marked read asynchronously, so the count is polled until the server
        // reports it rather than asserted once.
        AppDriver.waitUntil("the notice marked read") { unread(detail) == 1 }
    }

    @Test
    fun deepLinksOpenANoticeByIdAndTheChargeScreenAndNothingWithoutAnId() {
        AppDriver.login<StudentMainActivity>("student", "student123")
        // A notice link without a notice_id and a textbook link go out first, and neither is
        // followed. Only the later links' screens are followed.
        AppDriver.start<android.app.Activity>(link("leaf://notice/open"))
        AppDriver.start<android.app.Activity>(link("leaf://textbook/open?series=1"))
        AppDriver.start<android.app.Activity>(link("leaf://notice/open?notice_id=99"))
        val unknown = AppDriver.follow<NoticesDetailActivity>()
        AppDriver.waitUntil("the server's error") { AppDriver.alerts().contains("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.") }
        unknown.onBackPressed()
        // Even for an id the server rejects, the detail screen puts the id it was opened with into
        // its result when backed out of.
        assertEquals(99L, shadowOf(unknown).resultIntent.getLongExtra("noticeId", 0))
        AppDriver.start<android.app.Activity>(link("leaf://notice/open?notice_id=1"))
        val detail = AppDriver.follow<NoticesDetailActivity>()
        AppDriver.waitUntil("the notice") { AppDriver.texts(detail).contains("新学期快乐！") }
        AppDriver.start<android.app.Activity>(link("leaf://member/payment"))
        AppDriver.follow<MemberChargeTabActivity>()
    }

    /**
     * Asks the account endpoint directly and blocks for the answer, so the count comes from the
     * server and not from any screen.
     */
    private fun unread(activity: NoticesDetailActivity) =
            activity.executeRequest(AccountRequest().apply { buildMultipartBuilder() }).blockingFirst().studentExtra!!.unreadedNoticesCount

    /**
     * Copies the launcher intent, keeping its target, and turns it into a VIEW of the given URI.
     */
    private fun link(uri: String) = Intent(AppDriver.launcherIntent()).setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri))

    /**
     * Lays out the whole window at exactly 1080×1920 so that RecyclerView children exist and can
     * be clicked.
     */
    private fun layout(activity: android.app.Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }
}
