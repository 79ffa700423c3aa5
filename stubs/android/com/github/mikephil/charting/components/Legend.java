// Stand-in for MPAndroidChart's Legend: holds whether it is shown.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
