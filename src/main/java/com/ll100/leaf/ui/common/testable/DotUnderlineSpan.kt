/*
 * Measures a text range and draws it unchanged, with a small dot under each character; it is meant
 * to be set as a span on text. getSize reports the width of the range so the layout reserves room
 * for it. draw then walks the characters one at a time and draws the text once over them.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.text.style.ReplacementSpan
import com.ll100.bang_chinese.R

class DotUnderlineSpan(private val env: Context) : ReplacementSpan() {
    private val paint = Paint()
    private var width = -1
    private val rect = RectF()

    init {
        paint.isAntiAlias = true
    }

    /**
     * The reported width is the whole range measured with the layout's paint, so the dots take no
     * extra room. The font metrics are left untouched.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        width = paint.measureText(text, start, end).toInt()

        return width
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {

        var xx = x

        // xx moves to the right edge of each character, and the dot goes at xx - w / 2. For
        // example, at x = 0 with glyph widths 10 and 12, the dots are centred at 5 and 16.
        for (i in start until end) {
            val w = paint.measureText(text.subSequence(i, i + 1).toString())
            xx += w

            rect.set(xx, top.toFloat(), xx, bottom.toFloat())

            paint.color = ContextCompat.getColor(env, R.color.testable_text_color)
            paint.style = Paint.Style.FILL
            val radius = 4f

            // Each dot has radius 4 and is centred on the bottom line of the span, so it can be
            // cut off if the line leaves no room below.
            canvas.drawCircle(xx - w / 2, bottom.toFloat(), radius, this.paint)
        }

        // The text is drawn after the loop, from the original x and at the baseline y.
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }
}
