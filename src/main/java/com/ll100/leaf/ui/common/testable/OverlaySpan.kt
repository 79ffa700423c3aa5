/*
 * Replaces a run of text with the same text plus a small outlined label drawn above it. getSize
 * measures both and reserves the wider width. draw uses the widths that getSize stored, so it
 * depends on getSize running first for the same run. It centers the narrower item within that
 * width and draws the label at half the text size. Each draw invalidates the given
 * HighlightTextView.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.text.style.ReplacementSpan
import com.ll100.bang_chinese.R

class OverlaySpan(env: Context, private val label: String?, private val textView: HighlightTextView) : ReplacementSpan() {
    private var textWidth: Int = 0
    private var labelWidth: Int = 0
    private val paint: Paint

    init {
        paint = Paint()
        paint.style = Paint.Style.STROKE//设置画笔为空心的
        paint.color = ContextCompat.getColor(env, R.color.text_primary_color)//设置空心颜色
        paint.isAntiAlias = true
    }
    override fun getSize(textPaint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        labelWidth = paint.measureText(label).toInt()
        textWidth = textPaint.measureText(text, start, end).toInt()
        return if (labelWidth > textWidth) labelWidth
        else textWidth
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, textPaint: Paint) {
        paint.textSize = textPaint.textSize / 2
        // Example: if the label is 40 px wide and the text 100 px, the label starts at x + 30 and
        // the text at x.
        if (labelWidth > textWidth) {
            canvas.drawText(label, x, top.toFloat() + 5, paint)
            canvas.drawText(text, start, end, x + (labelWidth - textWidth) / 2, y.toFloat(), textPaint)
        } else {
            canvas.drawText(label, ((textWidth - labelWidth) / 2 + x), top.toFloat() + 5, paint)
            canvas.drawText(text, start, end, x, y.toFloat(), textPaint)
        }
        textView.invalidate()
    }
}
