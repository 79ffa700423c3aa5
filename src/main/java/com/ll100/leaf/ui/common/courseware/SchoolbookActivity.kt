/*
 * Shows a two-page tabbed pager for choosing a textbook, seeded with the textbook and subject from
 * the launching intent. Once the session is ready, it attaches the adapter, binds the tabs to it,
 * and preselects a tab based on the textbook's edition.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.AccountActivity
import kotterknife.bindView

@Version(R.layout.activity_schoolbook)
class SchoolbookActivity : AccountActivity() {
    val viewPager: ViewPager by bindView(R.id.schoolbook_viewpager)
    val tabLayout: TabLayout by bindView(R.id.schoolbook_tab_layout)

    private var schoolbook: Textbook? = null
    private var subject: Subject2? = null

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("选择教材")
        // Both extras are required: casting a missing extra to these non-null types throws, and
        // the adapter's fragments rely on both fields being set.
        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        subject = intent.getSerializableExtra("subject") as Subject2

        viewPager.adapter = SchoolbookPagerAdapter(fragmentManager)
        // The tabs are created from the adapter's page titles here, so getTabAt below only finds
        // them after this call.
        tabLayout.setupWithViewPager(viewPager)
        // A schooling edition opens on page 0; any other edition opens on page 1.
        if (schoolbook!!.edition.schooling) {
            tabLayout.getTabAt(0)!!.select()
        } else {
            tabLayout.getTabAt(1)!!.select()
        }
    }

    inner class SchoolbookPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val pageTitles = arrayOf("课本教材", "其它教材")

        override fun saveState(): Parcelable? {
            return null
        }

        /**
         * Pages 0 and 1 get new fragments built from the same textbook and subject.
         */
        override fun getItem(position: Int): Fragment? {
            if (position == 0) {
                return CoursewareSchoolbookFragment.newInstance(schoolbook!!, subject!!)
            } else if (position == 1) {
                return SchoolbookOtherFragment.newInstance(schoolbook!!, subject!!)
            }
            return null
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pageTitles[position]
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
