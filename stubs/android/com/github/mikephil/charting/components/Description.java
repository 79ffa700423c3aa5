// Stand-in for MPAndroidChart's Description: holds whether it is shown.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
