/*
 * A swipe-to-refresh layout that stops claiming a gesture once the finger has moved sideways past
 * the system touch slop. The down event records the starting x. Each later move is compared
 * against it, so horizontal swipes go to child views instead of pulling to refresh.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

class CustomSwipeToRefresh(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context, attrs) {
    private var lastTouchX: Float = 0.toFloat()
    private val touchSlop: Int

    init {
        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val mock = MotionEvent.obtain(event)
                lastTouchX = mock.x
            }
            // Only horizontal travel counts. For example, with a slop of 16, moving from x=100 to
            // x=120 returns false, and the move is left to the children.
            MotionEvent.ACTION_MOVE -> if (Math.abs(event.x - lastTouchX) > touchSlop)
                return false
        }
        return super.onInterceptTouchEvent(event)
    }
}
