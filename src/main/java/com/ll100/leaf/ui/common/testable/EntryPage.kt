/*
 * A test page that starts with one paper entry and can take in the entries of another page, so
 * several entries can be shown as one page.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry

open class EntryPage(entry: PaperEntry): TestPage(mutableListOf(entry)) {

    fun mergePage(other: TestPage?) {
        // The other page's entries are added after this page's own, in their order. A null page
        // adds nothing.
        entries.addAll(other?.entries ?: mutableListOf())
    }
}
