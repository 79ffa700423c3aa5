// Replacement for QBadgeView: draws a red badge over its target view, a number, "99+" past 99 unless exact, a dot for
// a negative number and nothing for 0.
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class QBadgeView(context: Context) : View(context), Badge {
    private var badgeNumber = 0
    private var badgeGravity = Gravity.END or Gravity.TOP
    private var exactMode = false
    private var showShadow = true
    private var offsetX = toPx(1f, TypedValue.COMPLEX_UNIT_DIP)
    private var offsetY = toPx(1f, TypedValue.COMPLEX_UNIT_DIP)
    private var padding = toPx(5f, TypedValue.COMPLEX_UNIT_DIP)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = toPx(11f, TypedValue.COMPLEX_UNIT_SP)
        textAlign = Paint.Align.CENTER
    }

    private fun toPx(value: Float, unit: Int) = TypedValue.applyDimension(unit, value, resources.displayMetrics)

    private fun changed(): Badge {
        invalidate()
        return this
    }

    override fun setBadgeNumber(badgeNumber: Int) = apply { this.badgeNumber = badgeNumber }.changed()

    override fun setBadgeGravity(gravity: Int) = apply { badgeGravity = gravity }.changed()

    override fun setExactMode(isExact: Boolean) = apply { exactMode = isExact }.changed()

    override fun setShowShadow(showShadow: Boolean) = apply { this.showShadow = showShadow }.changed()

    override fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean) = apply {
        this.offsetX = if (isDpValue) toPx(offsetX, TypedValue.COMPLEX_UNIT_DIP) else offsetX
        this.offsetY = if (isDpValue) toPx(offsetY, TypedValue.COMPLEX_UNIT_DIP) else offsetY
    }.changed()

    override fun setBadgeTextSize(size: Float, isSpValue: Boolean) = apply {
        paint.textSize = if (isSpValue) toPx(size, TypedValue.COMPLEX_UNIT_SP) else size
    }.changed()

    override fun setBadgePadding(padding: Float, isDpValue: Boolean) = apply {
        this.padding = if (isDpValue) toPx(padding, TypedValue.COMPLEX_UNIT_DIP) else padding
    }.changed()

    /**
     * Unlike the library, this always wraps the target in a new FrameLayout, so a second badge on
     * the same view nests containers, and a target with no parent throws from the cast.
     */
    override fun bindTarget(view: View): Badge {
        (parent as? ViewGroup)?.removeView(this)
        val targetParent = view.parent as ViewGroup
        val index = targetParent.indexOfChild(view)
        targetParent.removeView(view)
        val container = FrameLayout(context)
        container.layoutParams = view.layoutParams
        container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        container.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        targetParent.addView(container, index)
        return this
    }

    override fun onDraw(canvas: Canvas) {
        if (badgeNumber == 0) return
        val text = when {
            badgeNumber < 0 -> ""
            !exactMode && badgeNumber > 99 -> "99+"
            else -> badgeNumber.toString()
        }
        val height = if (text.isEmpty()) padding else paint.textSize + padding
        val width = if (text.isEmpty()) height else maxOf(height, paint.measureText(text) + padding)
        val bounds = Rect()
        Gravity.apply(badgeGravity, width.toInt(), height.toInt(), Rect(0, 0, getWidth(), getHeight()), offsetX.toInt(), offsetY.toInt(), bounds, layoutDirection)
        // Always fills with plain red, unlike the library's default badge color, and nothing here
        // can change it.
        paint.color = Color.RED
        if (showShadow) paint.setShadowLayer(2f, 1f, 1f, Color.argb(80, 0, 0, 0)) else paint.clearShadowLayer()
        canvas.drawRoundRect(RectF(bounds), height / 2, height / 2, paint)
        paint.clearShadowLayer()
        if (text.isNotEmpty()) {
            paint.color = Color.WHITE
            canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }
}
