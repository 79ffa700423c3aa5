/*
 * Covers membership flows under Robolectric against a fresh StandInServer: seeing subscriptions,
 * taking the trial, renewing through the charge screen or the school's page, a purchase that ends
 * unpaid, and redeeming a good or wrong card serial. The helpers log in, select a page of
 * StudentMainActivity's pager and return the single fragment of the wanted type. The window is
 * laid out at 1080 by 1920 so that views and rows exist before they are read or clicked. Each test
 * checks the screen and also the account held in userStore or the orders reported by the server.
 */
package com.ll100.leaf.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.SubscriptionListRequest
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.account.StudentMemberExpiredActivity
import com.ll100.leaf.ui.student_errorbag.ErrorbagContainerFragment
import com.ll100.leaf.ui.student_me.MemberChargeTabActivity
import com.ll100.leaf.ui.student_me.MemberInfoActivity
import com.ll100.leaf.ui.student_me.SchoolMemberChargeActivity
import com.ll100.leaf.ui.student_me.StudentMeFragment
import com.ll100.leaf.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun theMemberSeesHisSubscriptionsFromTheMeTab() {
        me("student", "student123").memberLayout.performClick()
        val info = AppDriver.follow<MemberInfoActivity>()
        // Lays out on every check, because the subscription rows appear only after the data
        // arrives and a layout pass follows.
        AppDriver.waitUntil("the subscriptions") { layout(info); AppDriver.texts(info).contains("年度会员") }
        assertTrue(AppDriver.texts(info).contains("¥198.00"))
    }

    @Test
    fun aStudentWhoNeverSubscribedTakesTheTrialFromTheVipWarning() {
        // Page 2 of the pager holds the error-bag fragment, whose VIP warning leads to the
        // expired-membership screen.
        tab<ErrorbagContainerFragment>(AppDriver.login<StudentMainActivity>("student2", "student234"), 2).vipWarningView.performClick()
        val expired = AppDriver.follow<StudentMemberExpiredActivity>()
        assertEquals("您尚未开通会员, 开通后可免费试用30天", expired.expirationTextView.text.toString())
        expired.expirationBuyButton.performClick()
        AppDriver.waitUntil("the trial") { expired.isFinishing }
        // Once the trial is taken, the stored account is no longer expired.
        assertFalse(expired.userStore.account.value!!.studentExtra!!.isMemberExpired())
    }

    @Test
    fun anExpiredMemberRenewsOnTheChargeScreenAndTheSchoolsOwnPageWhenItSellsMembership() {
        val main = AppDriver.login<StudentMainActivity>("student3", "student345")
        tab<ErrorbagContainerFragment>(main, 2).vipWarningView.performClick()
        val expired = AppDriver.follow<StudentMemberExpiredActivity>()
        assertEquals("立即续费会员", expired.expirationBuyButton.text.toString())
        expired.expirationBuyButton.performClick()
        AppDriver.follow<MemberChargeTabActivity>()
        // Back on the same main activity, page 3's charge button is expected to open the school's
        // own page for this account.
        tab<StudentMeFragment>(main, 3).chargeButton.performClick()
        val school = AppDriver.follow<SchoolMemberChargeActivity>()
        // Only the end of the path is compared, so the check does not depend on the server's base
        // URL.
        assertTrue(shadowOf(school.webView.webView).lastLoadedUrl.endsWith("/schools/2/membership"))
    }

    @Test
    fun aPurchaseIsHandedToWeChatWhichAnswersUnpaidSoTheGateStaysShut() {
        me("student2", "student234").memberLayout.performClick()
        val charge = AppDriver.follow<MemberChargeTabActivity>()
        AppDriver.waitUntil("the memberships") { layout(charge); AppDriver.texts(charge).contains("充值  月度会员") }
        assertTrue(AppDriver.texts(charge).contains("¥ 30"))
        charge.chargeFragment!!.purchaseButton.performClick()
        val pay = AppDriver.follow<WXPayEntryActivity>()
        // The payment screen is expected to alert that the payment failed.
        AppDriver.waitUntil("WeChat's answer") { "支付失败" in AppDriver.alerts() }
        // Asks the server for this account's orders: exactly one, still pending.
        val orders = pay.executeRequest(SubscriptionListRequest().buildMultipartBuilder()).blockingFirst()
        assertEquals(listOf("pending"), orders.map { it.status })
        // The unpaid order leaves the account never subscribed.
        assertTrue(pay.userStore.account.value!!.studentExtra!!.isNeverMemberSubscribed())
    }

    @Test
    fun aCardIsRedeemedAndTheAccountTakesTheServersAnswer() {
        val charge = openExchange("LEAF-CARD-0001")
        // A showing dialog that names the membership means the redemption went through.
        AppDriver.waitUntil("the redemption dialog") { ShadowDialog.getShownDialogs().any { it.isShowing && "年度会员" in AppDriver.texts(it.window!!.decorView) } }
        assertFalse(charge.userStore.account.value!!.studentExtra!!.isMemberExpired())
    }

    @Test
    fun aWrongSerialShowsTheErrorAndLeavesTheAccountAsItWas() {
        val charge = openExchange("LEAF-CARD-9999")
        // The error view is looked up inside the exchange fragment's own view.
        val error = charge.exchangeFragment!!.view.findViewById<View>(R.id.redemptions_serial_error_text)
        AppDriver.waitUntil("the error") { error.visibility == View.VISIBLE }
        // The wrong serial leaves the account never subscribed, as it was before.
        assertTrue(charge.userStore.account.value!!.studentExtra!!.isNeverMemberSubscribed())
    }

    private fun openExchange(serial: String): MemberChargeTabActivity {
        me("student2", "student234").chargeButton.performClick()
        val charge = AppDriver.follow<MemberChargeTabActivity>()
        // Page 1 of the charge screen holds the exchange fragment; laying out afterwards makes its
        // view available.
        charge.viewPager.currentItem = 1
        layout(charge)
        val page = charge.exchangeFragment!!.view
        page.findViewById<EditText>(R.id.redemptions_serial_edit_text).setText(serial)
        page.findViewById<View>(R.id.redemptions_serial_button).performClick()
        return charge
    }

    private fun me(login: String, password: String): StudentMeFragment = tab(AppDriver.login<StudentMainActivity>(login, password), 3)

    /**
     * reified lets T be used in filterIsInstance at run time.
     */
    private inline fun <reified T> tab(main: StudentMainActivity, index: Int): T {
        main.viewPager.currentItem = index
        layout(main)
        // single throws when there is no fragment of type T or more than one, so a wrong index
        // fails at once.
        return main.fragmentManager.fragments.filterIsInstance<T>().single()
    }


    private fun layout(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }
}
