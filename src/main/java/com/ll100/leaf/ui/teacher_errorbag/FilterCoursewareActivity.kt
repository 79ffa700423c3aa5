/*
 * Lets the user choose a unit module, unit, textbook or courseware for a schoolbook across two
 * tabs and returns the selection to the caller. onSessionReady reads the current choices from the
 * intent and builds one fragment per tab, each seeded with them. On confirm, only the visible
 * tab's item list is scanned by updateSelection, which resets all four choices and refills them
 * from the selected items. The four values are then put into the result intent, and any left null
 * is returned as null.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.support.v13.app.FragmentPagerAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.AccountActivity
import java.util.LinkedList
import com.ll100.leaf.ui.teacher_errorbag.UnitModuleItem as ModuleEntity
import com.ll100.leaf.ui.teacher_errorbag.UnitItem as UnitEntity
import com.ll100.leaf.ui.teacher_errorbag.TextbookItem as TextbookEntity
import com.ll100.leaf.ui.teacher_errorbag.CoursewareSelectItem as CoursewareEntity
import kotterknife.bindView

@Version(R.layout.activity_teacher_filter_courseware)
class FilterCoursewareActivity : AccountActivity() {
    lateinit var schoolbook: Schoolbook
    /**
     * These four hold the incoming selection until confirm, then whatever updateSelection derives
     * from the visible tab.
     */
    var unitModule: Textbook2? = null
    var unit: Unit2? = null
    var textbook: Course2? = null
    var courseware: Courseware2? = null

    /**
     * Both are created in onSessionReady before the pager adapter is set, and getItem hands out
     * these same instances.
     */
    var unitModuleFragment: FilterCoursewareFragment? = null
    var coursewareFragment: ErrorbagListFragment? = null

    val viewPager: ViewPager by bindView(R.id.viewpager)
    val tabLayout: TabLayout by bindView(R.id.tab_layout)

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)

        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        unitModule = intent.getSerializableExtra("unitModule") as? Textbook2
        unit = intent.getSerializableExtra("unit") as? Unit2
        textbook = intent.getSerializableExtra("textbook") as? Course2
        courseware = intent.getSerializableExtra("courseware") as? Courseware2

        // The first tab receives the module, unit and courseware, and the second receives the
        // textbook and courseware, so each can mark its prior selection.
        unitModuleFragment = FilterCoursewareFragment.newInstance(schoolbook, unitModule, unit, courseware)
        coursewareFragment = ErrorbagListFragment.newInstance(schoolbook, textbook, courseware)

        setToolbarTitle("选择课件")

        setMenuButton("确定", View.OnClickListener {
            val intent = Intent()

            // Only the current tab's items are read, so anything selected on the other tab is
            // discarded on confirm.
            if (viewPager.currentItem == 0) {
                updateSelection(unitModuleFragment!!.items)
            } else {
                updateSelection(coursewareFragment!!.items)
            }

            intent.apply {
                putExtra("unitModule", unitModule)
                putExtra("unit", unit)
                putExtra("textbook", textbook)
                putExtra("courseware", courseware)
            }
            setResult(0, intent)
            finish()
        })

        viewPager.adapter = CoursewarePagerAdapter(fragmentManager)
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * All four are nulled first, so a type with no selected item comes back as null instead of
     * keeping the value from the intent.
     */
    fun updateSelection(entities: LinkedList<MultiItemEntity>) {
        unitModule = null
        unit = null
        textbook = null
        courseware = null

        // Later items overwrite earlier ones, so if two units are selected, the last one in list
        // order is returned.
        for (childEntity in entities) {
            when (childEntity.itemType) {
                FilterAdapter.ITEM_MODULE -> {
                    val infoItem = childEntity as ModuleEntity
                    if (infoItem.isSelected) {
                        unitModule = infoItem.unitModule
                    }
                }
                FilterAdapter.ITEM_UNIT -> {
                    val unitItem = childEntity as UnitEntity
                    if (unitItem.isSelected) {
                        unit = unitItem.unit
                    }
                }
                FilterAdapter.ITEM_TEXTBOOK -> {
                    val textbookItem = childEntity as TextbookEntity
                    if (textbookItem.isSelected) {
                        textbook = textbookItem.textbook
                    }
                }
                FilterAdapter.ITEM_COURSEWARE -> {
                    val coursewareItem = childEntity as CoursewareEntity
                    if (coursewareItem.isSelected) {
                        courseware = coursewareItem.courseware
                    }
                }
            }
        }
    }

    /**
     * Inner so getItem can return the activity's fragment fields. The page count comes from the
     * two titles, so positions 0 and 1 must match the fragments below.
     */
    inner class CoursewarePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val titles = arrayOf("同步", "辅导书")

        /**
         * Position 0 is the tab that the confirm handler reads through unitModuleFragment, and
         * position 1 is the tab it reads through coursewareFragment.
         */
        override fun getItem(position: Int): Fragment? = when (position) {
            0 -> unitModuleFragment
            1 -> coursewareFragment
            else -> null
        }

        override fun getPageTitle(position: Int): CharSequence = titles[position]
        override fun getCount(): Int = titles.size
    }
}
