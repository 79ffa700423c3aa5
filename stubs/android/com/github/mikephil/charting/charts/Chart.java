// Stand-in for MPAndroidChart's Chart base: a view that holds the data and settings it is given, draws nothing, and
// reports single taps to its gesture listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Nothing is drawn, not even the text the library shows when there is no data.
 */
public abstract class Chart<T> extends View {
    private T data;
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private boolean touchEnabled = true;
    private OnChartGestureListener gestureListener;
    private final GestureDetector gestureDetector;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only single taps reach the listener; the library also reports gesture start and end,
        // long presses, double taps, flings, scaling and dragging.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onChartSingleTapped(e);
                }
                return true;
            }
        });
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && (gestureDetector.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN);
    }
}
