// Replacement for ExpandableLayout: a FrameLayout that starts collapsed and shows or hides its content on expand and collapse.
package net.cachapa.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    init {
        visibility = GONE
    }

    fun isExpanded(): Boolean = visibility == VISIBLE

    /**
     * Shows the content at once, with none of the library's animation.
     */
    fun expand() {
        visibility = VISIBLE
    }

    fun collapse() {
        visibility = GONE
    }
}
