/*
 * Hosts the student's four-tab home screen: a ViewPager fed by StudentPagerAdapter and tied to a
 * bottom navigation bar, opening on tab 1, with badges on the homework tab (0) and the
 * StudentMeFragment tab (3). Badge counts come from the account's studentExtra and are refreshed
 * whenever an Account or AccountEvent is delivered through EventBus. A HomeworkSpeakableMarker
 * event jumps to the errorbag tab and has it load its schoolbook. onSessionReady must run
 * setupBadges before the first badge update because both badges are lateinit, and the activity
 * unregisters from EventBus when destroyed.
 */
package com.ll100.leaf.ui.common

import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.ActivityInjector
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.account.AccountEvent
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
import android.support.v13.app.FragmentPagerAdapter
import kotterknife.bindView
import q.rorbin.badgeview.QBadgeView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@Version(R.layout.activity_main) class StudentMainActivity : AccountActivity(), PasswordChangeReminder {
    val viewPager: MainViewPager by bindView(R.id.main_tab_content)

    val bottomNavigationViewEx: BottomNavigationViewEx by bindView(R.id.main_tab)

    private var ready: Boolean = false

    lateinit var noticeBadge: QBadgeView

    lateinit var homeworkBadge: QBadgeView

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
        // With the limit equal to the tab count every page stays alive once created, which is what
        // lets the HomeworkSpeakableMarker handler get the existing errorbag fragment back from
        // instantiateItem.
        viewPager.setOffscreenPageLimit(tabCount)
        bottomNavigationViewEx.setupWithViewPager(viewPager)
        viewPager.setCurrentItem(1)

        bottomNavigationViewEx.enableAnimation(false)
        bottomNavigationViewEx.enableShiftingMode(false)
        bottomNavigationViewEx.enableItemShiftingMode(false)

        setupBadges()
        val student = studentAccount
        onEventMainThread(student)

        NoticeDialog.showTodaysNotices(this)
        SelectCityGradeDialog.show(this, student)

        // Runs bindAccount again about one second later, with whatever account is current at that
        // moment.
        Handler().postDelayed(Runnable { bindAccount(this, account) }, 1000)
    }

    private fun setupBadges() {
        homeworkBadge = QBadgeView(this)
        homeworkBadge.setGravityOffset(20.0f, 2.0f, true)
        homeworkBadge.setBadgeTextSize(10.0f, true)

        noticeBadge = QBadgeView(this)
        noticeBadge.setGravityOffset(25.0f, 5.0f, true)
        noticeBadge.setBadgePadding(5.0f, true)

        configureBadge(homeworkBadge, 0)
        configureBadge(noticeBadge, 3)
    }

    private fun configureBadge(badge: QBadgeView, tabIndex: Int) {
        badge.setExactMode(false)
        badge.setShowShadow(true)
        badge.setBadgeGravity(Gravity.TOP or Gravity.END)
        badge.bindTarget(bottomNavigationViewEx.getBottomNavigationItemView(tabIndex) as View)
        badge.setBadgeTextSize(10.0f, true)
    }

    @Subscribe
    fun onEventMainThread(account: Account) {
        homeworkBadge.setBadgeNumber(account.studentExtra!!.unfinishedHomeworksCount)
        // Notices only show presence: any unread count above zero sets -1, which QBadgeView draws
        // as a plain dot, and zero hides the badge. Both lines need a non-null studentExtra and
        // throw otherwise.
        noticeBadge.setBadgeNumber(if (account.studentExtra!!.unreadedNoticesCount > 0) -1 else 0)
    }

    @Subscribe
    fun onEventMainThread(event: AccountEvent) {
        // Ignores the event's contents and re-reads studentAccount, so the badges reflect the
        // current account.
        onEventMainThread(studentAccount)
    }

    @Subscribe
    fun onEventMainThread(event: HomeworkSpeakableMarker) {
        viewPager.setCurrentItem(2)
        // Relies on position 2 being ErrorbagContainerFragment in getItem; reordering the tabs
        // makes this cast fail.
        val f = viewPager.adapter?.instantiateItem(viewPager, 2)
        (f as ErrorbagContainerFragment).loadSchoolbook()
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    inner class StudentPagerAdapter(fm: FragmentManager, nNumOfTabs: Int) : FragmentPagerAdapter(fm) {
        private var tabCount: Int = nNumOfTabs

        /**
         * Positions outside 0 to 3 give null; getCount keeps the pager's requests within that
         * range.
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
        // The compatibility warning can reappear on every resume on an old Android.
        if (CompatibilityChecker.isOldAndroid()) {
            CompatibilityChecker.showCompatibilityWarning(this)
        }
        // Only the student screen registers itself with the activity tracker on resume.
        mainApplication.activityTracker().track(this)
        super.onResume()
    }
}
