/*
 * A ViewPager that changes page only from code: every setCurrentItem jumps without animation, and
 * touch events are neither intercepted nor handled, so swipes never turn pages.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class MainViewPager : ViewPager {

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  override fun setCurrentItem(item: Int) {
    super.setCurrentItem(item, false)
  }

  override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
    // The smoothScroll argument is ignored.
    super.setCurrentItem(item, false)
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return false
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    return false
  }


}
