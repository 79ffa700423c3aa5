// Replacement for PhotoView: an ImageView that shows the whole picture centred; no pinch zoom.
package com.github.chrisbanes.photoview

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Only the scale type is set here; unlike the library, the view has no pinch zoom, double-tap
     * zoom or pan.
     */
    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
