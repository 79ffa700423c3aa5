package com.ll100.leaf.ui.common

import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import b.a_2
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.ActivityInjector
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.account.PasswordChangeReminder
import com.ll100.leaf.ui.common.other.CompatibilityChecker
import com.ll100.leaf.ui.common.school.SelectCityGradeDialog
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.student_errorbag.ErrorbagContainerFragment
import com.ll100.leaf.ui.student_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.student_homework.HomeworkSpeakableMarker
import com.ll100.leaf.ui.student_me.StudentMeFragment
import com.ll100.leaf.ui.student_study.StudentStudyFragment
import e.a.a.e_2
import android.support.e.a.c_2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Student home screen with four tabs in pager order: homework (0), study (1), error bag (2), me
 * (3).
 */
@Version(R.layout.activity_main) class StudentMainActivity : AccountActivity(), PasswordChangeReminder {
    val viewPager: MainViewPager by a_2.a(this, R.id.main_tab_content)

    val bottomNavigationViewEx: BottomNavigationViewEx by a_2.a(this, R.id.main_tab)

    private var ready: Boolean = false

    lateinit var noticeBadge: e_2

    lateinit var homeworkBadge: e_2

    override fun bindAccount(activity: AccountActivity, account: Account) {
        super.bindAccount(activity, account)
    }

    override fun setReminded(reminded: Boolean) {
        this.ready = reminded
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        ActivityInjector.inject(this)

        bottomNavigationViewEx.inflateMenu(R.menu.student_main_menu)
        //设置适配器
        viewPager.setAdapter(StudentPagerAdapter(fragmentManager, tabCount))
        // A limit equal to the tab count keeps all four fragments alive, so instantiateItem below
        // returns the live instance.
        viewPager.setOffscreenPageLimit(tabCount)
        bottomNavigationViewEx.setupWithViewPager(viewPager)
        // Opens on the study tab rather than the first tab.
        viewPager.setCurrentItem(1)

        bottomNavigationViewEx.a(false)
        bottomNavigationViewEx.b(false)
        bottomNavigationViewEx.c(false)

        // Badges must exist before onEventMainThread, which writes to both lateinit fields.
        setupBadges()
        val student = studentAccount
        // Seeds the badges from the current account before any posted event arrives.
        onEventMainThread(student)

        NoticeDialog.showTodaysNotices(this)
        SelectCityGradeDialog.show(this, student)

        // Rebinds the account after a one-second delay on the main thread.
        Handler().postDelayed(Runnable { bindAccount(this, account) }, 1000)
    }

    private fun setupBadges() {
        homeworkBadge = e_2(this)
        homeworkBadge.a(20.0f, 2.0f, true)
        homeworkBadge.a(10.0f, true)

        noticeBadge = e_2(this)
        noticeBadge.a(25.0f, 5.0f, true)
        noticeBadge.b(5.0f, true)

        // The homework badge sits on tab 0 and the notice badge on tab 3, matching the adapter
        // order.
        configureBadge(homeworkBadge, 0)
        configureBadge(noticeBadge, 3)
    }

    private fun configureBadge(badge: e_2, tabIndex: Int) {
        badge.a(false)
        badge.c(true)
        badge.b(Gravity.TOP or Gravity.END)
        // Anchors the badge to the bottom-bar item at tabIndex.
        badge.a(bottomNavigationViewEx.a(tabIndex) as View)
        badge.a(10.0f, true)
    }

    @Subscribe
    fun onEventMainThread(account: Account) {
        // Throws if studentExtra is null.
        homeworkBadge.a(account.studentExtra!!.unfinishedHomeworksCount)
        // A value of -1 is passed whenever any notice is unread; 0 is passed otherwise. No count
        // is shown.
        noticeBadge.a(if (account.studentExtra!!.unreadedNoticesCount > 0) -1 else 0)
    }

    @Subscribe
    fun onEventMainThread(event: HomeworkSpeakableMarker) {
        // Switches to the error bag tab, then fetches that page's fragment and loads the
        // schoolbook.
        viewPager.setCurrentItem(2)
        val f = viewPager.adapter?.instantiateItem(viewPager, 2)
        (f as ErrorbagContainerFragment).loadSchoolbook()
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    inner class StudentPagerAdapter(fm: FragmentManager, nNumOfTabs: Int) : c_2(fm) {
        private var tabCount: Int = nNumOfTabs

        /**
         * Positions outside 0..3 return null; getCount keeps requests within that range.
         */
        override fun getItem(position: Int): Fragment? {
            when (position) {
                0 -> return HomeworkContainerFragment()
                1 -> return StudentStudyFragment()
                2 -> return ErrorbagContainerFragment()
                3 -> return StudentMeFragment()
                else -> return null
            }
        }

        override fun getCount(): Int {
            return tabCount
        }
    }

    companion object {
        private val tabCount = 4
    }

    override fun onResume() {
        // The compatibility warning can reappear on every resume while the setting is enabled.
        if (settings.isCompatibilityWarningEnabled()) {
            CompatibilityChecker.showCompatibilityWarning(this)
        }
        mainApplication.activityTracker().track(this)
        super.onResume()
    }
}
