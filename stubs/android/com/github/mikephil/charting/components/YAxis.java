// Stand-in for MPAndroidChart's YAxis: the axis settings it is given.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
