// Stand-in for MPAndroidChart's ChartData: the data sets a chart shows, with their value text size.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<T> {
    private final List<T> dataSets;
    private float valueTextSize = 10f;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}
