/*
 * A drawable that stands in for an image until the real drawable is set later. Until then it draws
 * nothing, because draw only forwards to the held drawable.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class UrlDrawable : BitmapDrawable() {

    private var drawable: Drawable? = null

    fun setDrawable(drawable: Drawable?) {
        this.drawable = drawable
    }

    override fun draw(canvas: Canvas) {
        // The held drawable draws with its own bounds, so the caller must set them.
        drawable?.draw(canvas)
    }
}
