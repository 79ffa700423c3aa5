/*
 * Lets the user pick questions across three tabs, each a fragment built from the textbook and type
 * extras. onSessionReady creates all three fragments first and attaches a
 * FragmentStatePagerAdapter that the tab layout follows. After the pager's first layout, it hands
 * the textbook to the first two fragments. The adapter returns these same instances for each index
 * and saves no state of its own.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.AccountActivity
import kotterknife.bindView

@Version(R.layout.activity_errorbag_selection_container)
class SelectQuestionContainerActivity : AccountActivity() {

    val viewPager: ViewPager by bindView(R.id.errorbag_viewpager)

    val tabLayout: TabLayout by bindView(R.id.errorbag_tab_layout)

    lateinit var schoolbook: Textbook
    lateinit var type: String


    /**
     * The fragments are kept as fields so the adapter always returns the instances created in
     * onSessionReady, and so the layout listener can reach them.
     */
    private var syncFragment: ErrorbagSyncFragment? = null
    private var comprehensiveFragment: ErrorbagComprehensiveFragment? = null
    private var questionTypeFragment: ErrorbagUnitModuleFragment? = null


    override fun onSessionReady(savedInstanceState: Bundle?) {
        val args = intent.extras

        schoolbook = args.getSerializable("schoolbook") as Textbook
        type = args.getString("type")

        setupToolbar()
        setToolbarTitle("选择题目")

        syncFragment = ErrorbagSyncFragment.newInstance(schoolbook, type)
        comprehensiveFragment = ErrorbagComprehensiveFragment.newInstance(schoolbook ,type)
        questionTypeFragment = ErrorbagUnitModuleFragment.newInstance(schoolbook, type)

        viewPager.adapter = TabPagerAdapter(fragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        // This listener runs once because it removes itself on the first layout. It then gives the
        // textbook to the first two fragments; the third gets it only through newInstance.
        viewPager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int,
                                        oldRight: Int, oldBottom: Int) {
                viewPager.removeOnLayoutChangeListener(this)

                syncFragment!!.setSchoolbook(schoolbook)
                comprehensiveFragment!!.setSchoolbook(schoolbook)
            }
        })
    }

    inner class TabPagerAdapter internal constructor(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        private val tabTitles = arrayOf("同步", "综合", "题型")

        /**
         * Indexes 0 to 2 map to the three fields in tab order, and any other index returns null.
         */
        override fun getItem(i: Int): Fragment? {
            if(i == 0) {
                return syncFragment

            } else if (i == 1) {
                return comprehensiveFragment

            } else if (i == 2) {
                return questionTypeFragment
            }
            return null
        }

        override fun getCount(): Int {
            return tabTitles.size
        }

        override fun getPageTitle(i: Int): CharSequence {
            return tabTitles[i]
        }

        /**
         * Returning null means this adapter saves no fragment states across instance saves.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }
}
