/*
 * A SwitchCompat that draws one extra text label on top of the normal drawing. It uses reflection
 * to read the parent's private on/off layouts, text paint, thumb drawable and target checked
 * state. It then paints one layout in gray at an offset taken from the thumb bounds. Any
 * reflection or cast failure is caught and printed, so the switch still shows its default look.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.text.Layout
import android.text.TextPaint
import android.util.AttributeSet
import com.ll100.bang_chinese.R
import java.lang.reflect.Field

class CustomSwitch : SwitchCompat {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs,
        defStyleAttr)

    @Throws(NoSuchFieldException::class)
    private fun findField(name: String): Field {
        val f = javaClass.superclass.getDeclaredField(name)
        f.isAccessible = true
        return f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        try {
            val saveCount = canvas.save()
            val mTargetCheckedState = javaClass.superclass.getDeclaredMethod("getTargetCheckedState")
            mTargetCheckedState.isAccessible = true
            var layout = findField("mOnLayout").get(this) as Layout
            val mOffLayout = findField("mOffLayout").get(this) as Layout
            val mTextPaint = findField("mTextPaint").get(this) as TextPaint
            val mThumbDrawable = findField("mThumbDrawable").get(this) as Drawable

            val checked = mTargetCheckedState.invoke(this) as Boolean
            var position: Int
            val bounds = mThumbDrawable.bounds

            // When checked, the off text is drawn; otherwise the on text is. For example, with
            // thumb bounds 0..60 and a layout 20 wide: checked gives (60/3−20)/2 = 0, and
            // unchecked gives (180−20)/2 = 80.
            if (checked) {
                layout = mOffLayout
                position = (bounds.left + bounds.right) / 3 - layout.width
            } else {
                position = (bounds.left + bounds.right) * 3 - layout.width
            }
            position /= 2
            val drawableState = drawableState
            mTextPaint.color = ContextCompat.getColor(context, R.color.vip_gray)
            mTextPaint.drawableState = drawableState
            canvas.translate(position.toFloat(), ((bounds.bottom - bounds.top - layout.height) / 2).toFloat()) // 居中
            layout.draw(canvas)
            canvas.restoreToCount(saveCount)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
