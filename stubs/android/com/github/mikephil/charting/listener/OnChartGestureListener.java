// Stand-in for MPAndroidChart's OnChartGestureListener: told of single taps on a chart.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/**
 * Only single taps; the library's interface has other gesture callbacks.
 */
public interface OnChartGestureListener {
    void onChartSingleTapped(MotionEvent me);
}
