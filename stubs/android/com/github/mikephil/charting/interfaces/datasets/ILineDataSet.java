// Stand-in for MPAndroidChart's ILineDataSet: the type that LineData holds.
package com.github.mikephil.charting.interfaces.datasets;

/**
 * Declares none of the library interface's methods.
 */
public interface ILineDataSet {
}
