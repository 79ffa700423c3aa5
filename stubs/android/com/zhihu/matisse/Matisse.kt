// Stand-in for the Matisse image picker: keeps the selection settings for MatisseActivity and reads back the picked paths.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

class Matisse private constructor() {

    /**
     * The MIME types, mediaTypeExclusive and every setting but maxSelectable change nothing here,
     * whereas the library applies them to the picker.
     */
    fun choose(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean): SelectionCreator {
        SelectionCreator.maxSelectable = 1
        return SelectionCreator()
    }

    class SelectionCreator internal constructor() {
        fun countable(countable: Boolean) = this

        fun capture(enable: Boolean) = this

        fun captureStrategy(captureStrategy: CaptureStrategy) = this

        fun maxSelectable(maxSelectable: Int) = apply { SelectionCreator.maxSelectable = maxSelectable }

        fun thumbnailScale(scale: Float) = this

        fun theme(themeId: Int) = this

        fun imageEngine(imageEngine: GlideEngine) = this

        companion object {
            internal var maxSelectable = 1
        }
    }

    companion object {
        const val EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path"

        fun from(activity: Activity) = Matisse()

        fun obtainPathResult(data: Intent?): List<String> =
            data?.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH) ?: emptyList()
    }
}
