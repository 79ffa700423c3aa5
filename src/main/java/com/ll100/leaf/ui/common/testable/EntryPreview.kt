/*
 * Wraps a paper entry as a heading page for preview, keeping its HTML (empty when absent) and
 * heading flag, and reports itself to listeners.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry

open class EntryPreview(entry: PaperEntry) : EntryPage(entry) {
    var contentHtml: String
    val isPrimaryHeading: Boolean

    init {
        contentHtml = entry.contentHtml ?: ""
        isPrimaryHeading = entry.isPrimaryHeading
    }

    override fun accept(visitor: PageListener) {
        visitor.onHeadingPage(this)
        visitor.onPage(this)
    }
}
