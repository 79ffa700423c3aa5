/*
 * An open base class for chart gesture listeners; the single-tap handler, the only one shown,
 * ignores the event.
 */
package com.ll100.leaf.ui.common.testable

import android.view.MotionEvent
import com.github.mikephil.charting.listener.OnChartGestureListener

/**
 * A chart gesture listener whose handlers do nothing, so a subclass overrides only the gestures it
 * uses.
 */
open class ChartGestureAdapter : OnChartGestureListener {
    override fun onChartSingleTapped(me: MotionEvent?) {
    }
}
