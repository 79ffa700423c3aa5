/*
 * Hosts the teacher homework screen, which has two tabs of WorkathonListFragment, one filtered to
 * "unfinished" and one unfiltered. A floating draggable button opens ClazzListActivity for a
 * result with request code 0. The view getters call findViewById on every access, so they work
 * only after the view exists. onViewReady wires the button and installs the pager adapter only
 * once.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Parcelable
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_teacher_homework_container)
class HomeworkContainerFragment : BaseFragment() {
    /**
     * The !! throws if the view is not created yet or the id is missing from the layout.
     */
    val viewPager get() = view!!.findViewById<ViewPager>(R.id.teacher_homework_view_pager)!!
    val tabLayout get() = view!!.findViewById<TabLayout>(R.id.teacher_homework_tab_layout)!!
    val floatingDraggableActionButton get() = view!!.findViewById<FloatingDraggableActionButton>(R.id.teacher_homework_publish_float)!!

    // 设置交互事件
    override fun onViewReady() {
        floatingDraggableActionButton.setOnClickListener {
            startActivityForResult(intentFor<ClazzListActivity>().apply {
                addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            }, 0)
            // The enter animation slides in from the bottom, and 0 means the current screen gets
            // no exit animation.
            userBaseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        }

        // The guard keeps the existing adapter and tab binding when onViewReady runs again,
        // instead of building new pages.
        if (viewPager.adapter == null) {
            // The pages are added to the host activity's fragmentManager, not to a child manager
            // of this fragment.
            viewPager.adapter = HomeworkPagerAdapter(userBaseActivity.fragmentManager)
            tabLayout.setupWithViewPager(viewPager)
        }
    }

    inner class HomeworkPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun saveState(): Parcelable? = null

        private val titles = arrayOf("未完成作业", "全部作业")

        /**
         * Position 0 passes the "unfinished" filter and position 1 passes null for all homework.
         * getCount returning 2 means only these two positions are requested.
         */
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> WorkathonListFragment.newInstance("unfinished")
                1 -> WorkathonListFragment.newInstance(null)
                else -> null
            }
        }

        /**
         * Titles use the same positions as getItem, so any index outside 0..1 would throw.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
