/*
 * An EntryPage backed by its entry's suite, which must be non-null or construction throws.
 * addPageItems merges another page's entries in ahead of its own. accept reports this page to a
 * visitor first as a suite page and then as a plain page.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.Suite

/**
 * A page built from a suite entry; a hidden suite is skipped.
 */
class SuitePage(entry: PaperEntry) : EntryPage(entry) {
    val suite: Suite = entry.suite!!

    override fun shouldSkip(): Boolean = suite.hide

    /**
     * Takes the other page's entries in front of its own, keeping the paper's order.
     */
    fun addPageItems(page: TestPage) {
        entries.addAll(0, page.entries)
    }

    override fun prepareView(view: TestableBridge, testPaperEntries: SuitePageRepository) {
        super.prepareView(view, testPaperEntries)
        view.setVisible(true)
    }

    override fun accept(visitor: PageListener) {
        visitor.onSuitePage(this)
        visitor.onPage(this)
    }
}
