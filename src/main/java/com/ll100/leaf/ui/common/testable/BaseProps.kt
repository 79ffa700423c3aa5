/*
 * Holds the shared rendering settings for a question view; copy() builds a new instance that
 * reuses the same style list.
 */
package com.ll100.leaf.ui.common.testable

open class BaseProps(var textSize: Float, var parentWidth: Int, val entryId: Long, val textColor: Int, val style: MutableList<String> = mutableListOf())
{
    open fun copy(): BaseProps {
        return BaseProps(this.textSize, this.parentWidth, this.entryId, this.textColor, this.style)
    }
}
