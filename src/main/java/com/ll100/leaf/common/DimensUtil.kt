/*
 * Every helper reads the current display metrics, so the results follow the device and its font
 * scale.
 */
package com.ll100.leaf.common

import android.content.Context

/**
 * Screen sizes and unit conversions in pixels.
 */
object DimensUtil {
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncating rounds the result: 10 dp at density 2.625 is 26.25, and
        // 26.75 truncates to 26.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    // How many cells of the given width in dp fit across the screen, at least one
    fun columnCount(context: Context, cellWidthDp: Float): Int {
        // At 1080 px wide, with 100 dp cells at density 2.625 (263 px), 1080 / 263 gives 4; the
        // cell width must come to at least one pixel, because it is the divisor.
        return Math.max(1, getScreenWidth(context) / dpToPx(context, cellWidthDp))
    }

    // One percent of the screen width
    fun percentUnit(context: Context): Double {
        // For example, a screen 1080 px wide gives 10.8.
        return getScreenWidth(context) / 100.0
    }

    // One em of text of the given size in sp
    fun emUnit(context: Context, textSize: Float): Double {
        return (textSize * context.resources.displayMetrics.scaledDensity).toDouble()
    }
}
