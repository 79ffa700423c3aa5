// Stand-in for MPAndroidChart's XAxis: the axis settings it is given.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
