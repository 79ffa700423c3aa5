/*
 * A ViewPager whose swiping can be turned off: while pagingEnabled is false, both touch callbacks
 * return false, so drags neither turn pages nor are taken from child views. setCurrentItem still
 * changes pages.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class ScrollControlViewPager : ViewPager {
  private var pagingEnabled: Boolean = true

  /**
   * Only the XML constructor exists, so this view is created from layouts.
   */
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    pagingEnabled = true
  }

  fun setPagingEnabled(enabled: Boolean) {
    this.pagingEnabled = enabled
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    return if (this.pagingEnabled) {
      super.onTouchEvent(event)
    } else false
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return if (this.pagingEnabled) {
      super.onInterceptTouchEvent(event)
    } else false
  }

}
