/*
 * Shows student homework as two swiped tabs. A pager's adapter builds one HomeworkListFragment per
 * page, and the tab strip is linked to the pager for titles and switching.
 */
package com.ll100.leaf.ui.student_homework

import android.app.Fragment
import android.app.FragmentManager
import android.os.Parcelable
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import kotterknife.bindView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.ui.common.BaseFragment

@Version(R.layout.fragment_homework_container)
class HomeworkContainerFragment: BaseFragment(){

    val viewPager: ViewPager by bindView(R.id.student_homework_view_pager)
    val tabLayout: TabLayout by bindView(R.id.student_homework_tab_layout)
    override fun onViewReady() {
        // The adapter is set only once, so later view-ready calls keep the existing pages and the
        // tab link.
        if(viewPager.adapter == null) {
            viewPager.adapter = HomeworkPagerAdapter(userBaseActivity.fragmentManager)

            tabLayout.setupWithViewPager(viewPager)
        }
    }

    inner class HomeworkPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
        /**
         * Titles are read by position, so they must stay in the same order as the pages getItem
         * builds.
         */
        private val titles = arrayOf("未完成作业","全部作业")

        /**
         * Position 0 lists with the "unfinished" filter and position 1 with an empty filter. Other
         * positions give null, but the pager only asks for positions below getCount.
         */
        override fun getItem(position: Int): Fragment? {
            if(position == 0){
                return HomeworkListFragment.newInstance("unfinished")
            }else if(position == 1){
                return HomeworkListFragment.newInstance("")
            }
            return null
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun saveState(): Parcelable? {
            return null
        }



    }
}
