/*
 * Draws the drawable translated to the span's x and to a top computed from the font metrics.
 */
package com.ll100.leaf.ui.common.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An image span drawn centred on the text line instead of sitting on the baseline.
 */
class DrawableImageSpan(drawable: Drawable) : ImageSpan(drawable) {
    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val image = drawable
        val fontMetrics = paint.fontMetricsInt
        // ascent is negative, so (descent + ascent) / 2 is the text's centre relative to the
        // baseline. For example, y 100, ascent -40, descent 10 and bounds bottom 30 give 100 - 15
        // - 15 = 70.
        val translateY = y + (fontMetrics.descent + fontMetrics.ascent) / 2 - image.bounds.bottom / 2
        canvas.save()
        canvas.translate(x, translateY.toFloat())
        image.draw(canvas)
        canvas.restore()
    }
}
