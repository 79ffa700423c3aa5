/*
 * Adjusts ARGB colors. Brightness changes act on the HSV value, and alpha changes scale only the
 * alpha channel.
 */
package com.ll100.leaf.common

import android.graphics.Color

class ColorUtils {

    companion object {
        fun darken(color: Int, fraction: Float): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // Fraction 0.2 turns a value of 0.5 into 0.4.
            hsv[2] = hsv[2] * (1 - fraction)
            return Color.HSVToColor(hsv)
        }

        fun adjustAlpha(color: Int, factor: Float): Int {
            // Factor 0.5 on alpha 255 gives round(127.5) = 128; red, green and blue are kept.
            return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color))
        }

        fun lighten(color: Int, fraction: Float): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // Divides instead of multiplying, so fraction 0.2 turns 0.4 back into 0.5, reversing
            // darken with the same fraction.
            hsv[2] = hsv[2] / (1 - fraction)
            return Color.HSVToColor(hsv)
        }
    }
}
