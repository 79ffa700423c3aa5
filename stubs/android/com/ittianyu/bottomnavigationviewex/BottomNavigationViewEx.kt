// Replacement for BottomNavigationViewEx: the support BottomNavigationView with shifting switched by flag, its item views
// by index, and selection kept in step with a ViewPager.
package com.ittianyu.bottomnavigationviewex

import android.content.Context
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.v4.view.ViewPager
import android.util.AttributeSet

open class BottomNavigationViewEx @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : BottomNavigationView(context, attrs) {

    // The support library's item transitions have no public switch, so this keeps them as they are.
    fun enableAnimation(enable: Boolean) {
    }

    fun enableShiftingMode(enable: Boolean) {
        labelVisibilityMode = if (enable) LabelVisibilityMode.LABEL_VISIBILITY_SELECTED else LabelVisibilityMode.LABEL_VISIBILITY_LABELED
    }

    fun enableItemShiftingMode(enable: Boolean) {
        isItemHorizontalTranslationEnabled = enable
    }

    fun getBottomNavigationItemView(position: Int): BottomNavigationItemView =
        (getChildAt(0) as BottomNavigationMenuView).getChildAt(position) as BottomNavigationItemView

    fun setupWithViewPager(viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                menu.getItem(position).isChecked = true
            }
        })
        setOnNavigationItemSelectedListener { item ->
            for (i in 0 until menu.size()) {
                if (menu.getItem(i) === item) viewPager.currentItem = i
            }
            true
        }
    }
}
