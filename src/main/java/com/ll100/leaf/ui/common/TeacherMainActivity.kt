/*
 * Hosts the teacher's four-tab home screen, built like the student one: a ViewPager with
 * TeacherPagerAdapter tied to the bottom navigation bar, opening on tab 1. Only one badge exists,
 * a notice dot on tab 3, driven by the account's teacherExtra. It is set once from teacherAccount
 * during setup and again whenever an Account is delivered through EventBus. setupBadge must run
 * before that first update because noticeBadge is lateinit.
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
import com.ll100.leaf.ui.common.account.PasswordChangeReminder
import com.ll100.leaf.ui.common.other.CompatibilityChecker
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.teacher_clazz.ClazzListFragment
import com.ll100.leaf.ui.teacher_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.teacher_me.TeacherContainerFragment
import com.ll100.leaf.ui.teacher_study.TeacherStudyFragment
import android.support.v13.app.FragmentPagerAdapter
import kotterknife.bindView
import q.rorbin.badgeview.QBadgeView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@Version(value = R.layout.activity_main)
class TeacherMainActivity : AccountActivity(), PasswordChangeReminder {
    val viewPager: MainViewPager by bindView(R.id.main_tab_content)

    val bottomNavigationViewEx: BottomNavigationViewEx by bindView(R.id.main_tab)
    private var ready: Boolean = false
    override fun setReminded(reminded: Boolean) {
        this.ready = reminded
    }

    override fun bindAccount(activity: AccountActivity, account: Account) {
        super.bindAccount(activity, account)
    }

    lateinit var noticeBadge: QBadgeView

    override fun onSessionReady(savedInstanceState: Bundle?) {
        ActivityInjector.inject(this)
        bottomNavigationViewEx.inflateMenu(R.menu.teacher_main_menu)

        viewPager.adapter = TeacherPagerAdapter(fragmentManager, tabCount)
        // A limit equal to the tab count keeps every created page alive while switching tabs.
        viewPager.offscreenPageLimit = tabCount
        bottomNavigationViewEx.setupWithViewPager(viewPager)
        viewPager.currentItem = 1

        bottomNavigationViewEx.enableAnimation(false)
        bottomNavigationViewEx.enableShiftingMode(false)
        bottomNavigationViewEx.enableItemShiftingMode(false)

        setupBadge(3)
        onEventMainThread(teacherAccount)

        // bindAccount is repeated about one second after setup, so NoticeDialog.showTodaysNotices
        // below is called before that delayed call runs.
        Handler().postDelayed(Runnable { bindAccount(this, account) }, 1000)

        NoticeDialog.showTodaysNotices(this)
    }

    inner class TeacherPagerAdapter(fm: FragmentManager, nNumOfTabs: Int) : FragmentPagerAdapter(fm) {
        private var tabCount: Int = nNumOfTabs

        /**
         * Positions outside 0 to 3 return null; getCount keeps the pager within that range.
         */
        override fun getItem(position: Int): Fragment? {
            when (position) {
                0 -> return HomeworkContainerFragment()
                1 -> return TeacherStudyFragment()
                2 -> return ClazzListFragment()
                3 -> return TeacherContainerFragment()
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

    @Subscribe
    fun onEventMainThread(account: Account) {
        // A positive unread count sets -1, drawn by QBadgeView as a dot without a number, and zero
        // hides it; a null teacherExtra throws.
        noticeBadge.setBadgeNumber(if (account.teacherExtra!!.unreadedNoticesCount > 0) -1 else 0)
    }

    private fun setupBadge(tabIndex: Int) {
        // The tab index is passed in; 3 places the badge on the TeacherContainerFragment tab.
        noticeBadge = QBadgeView(baseContext)
        noticeBadge.setExactMode(false)
        noticeBadge.setShowShadow(true)
        noticeBadge.setBadgeGravity(Gravity.TOP or Gravity.END)
        noticeBadge.bindTarget(bottomNavigationViewEx.getBottomNavigationItemView(tabIndex) as View)
        noticeBadge.setGravityOffset(-40.0f, 5.0f, true)
        noticeBadge.setBadgePadding(5.0f, true)
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        // Unlike the student screen, resuming shows the compatibility warning on old Android but
        // does not track the activity.
        if (CompatibilityChecker.isOldAndroid()) {
            CompatibilityChecker.showCompatibilityWarning(this)
        }
        super.onResume()
    }
}
