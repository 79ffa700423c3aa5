/*
 * Draws the drawable with its bottom at the baseline, shifted up by offset.
 */
package com.ll100.leaf.ui.common.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An image span standing on the baseline, raised by offset pixels (lowered when negative).
 */
class OffsetImageSpan(drawable: Drawable, private val offset: Int) : ImageSpan(drawable) {
    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val image = drawable
        canvas.save()
        // For example, y 100, bounds bottom 30 and offset 4 put the drawable's top at 66.
        canvas.translate(x, (y - image.bounds.bottom - offset).toFloat())
        image.draw(canvas)
        canvas.restore()
    }
}
