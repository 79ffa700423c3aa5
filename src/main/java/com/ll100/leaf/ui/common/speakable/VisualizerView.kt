/*
 * Keeps a sliding window of amplitude values and draws each one as a vertical line centred on the
 * view's middle, BAR_SPACING pixels apart, counting back from the right edge. addAmplitude and
 * clear change the list and ask for a redraw, and onDraw maps each value to a half-height.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.ll100.bang_chinese.R

/**
 * Draws the latest recording volumes as vertical bars, newest on the right.
 */
class VisualizerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val amplitudes = ArrayList<Double>()
    private val paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.student_theme)
        strokeWidth = 4f
    }

    fun addAmplitude(amplitude: Double) {
        amplitudes.add(amplitude)
        // Once the bars would overflow the width, one old bar is dropped per add, so a width of
        // 400 keeps at most 50 bars.
        if (amplitudes.size * BAR_SPACING > width) {
            amplitudes.removeAt(0)
        }
        invalidate()
    }

    fun clear() {
        amplitudes.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        amplitudes.forEachIndexed { index, amplitude ->
            val x = width - (amplitudes.size - index) * BAR_SPACING.toFloat()
            // Values are capped at MAX_AMPLITUDE, so 30 reaches halfway from the middle to the
            // edge and 90 draws at full height.
            val half = (Math.min(amplitude, MAX_AMPLITUDE) / MAX_AMPLITUDE * middle).toFloat()
            canvas.drawLine(x, middle - half, x, middle + half, paint)
        }
    }

    companion object {
        private const val BAR_SPACING = 8
        private const val MAX_AMPLITUDE = 60.0
    }
}
