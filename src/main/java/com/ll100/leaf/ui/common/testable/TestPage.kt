/*
 * Base page holding a run of paper entries and a flag, with defaults that subclasses override for
 * view setup, skipping and visitor dispatch.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry
import java.io.Serializable

open class TestPage : Serializable {
    var flagged = false
    var entryId = 0L
    var entries = mutableListOf<PaperEntry>()
        private set

    constructor()
    constructor(entries: MutableList<PaperEntry>) {
        this.entries = entries
        // first() throws on an empty list, so this constructor needs at least one entry.
        this.entryId = entries.first().id
    }

    open fun prepareView(view: TestableBridge, testPaperEntries: SuitePageRepository) {
        // By default the page shows nothing and is not busy.
        view.setBusy(false)
        view.setVisible(false)
    }

    open fun shouldSkip(): Boolean = false

    open fun accept(visitor: PageListener) {
        visitor.onPage(this)
    }
}
