/*
 * Plays the question audio from highlightPosition for recordPosition minus highlightPosition, then
 * selects the entry. For example, positions 12.0 and 20.5 give offset 12.0 and duration 8.5.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry

class EntryPlayState(private val entry: PaperEntry) : TimedPlayState(
    entry.question!!.highlightPosition!!,
    entry.question!!.recordPosition!! - entry.question!!.highlightPosition!!
) {
    override fun applyTheme(controller: TestableController) {
        super.applyTheme(controller)
        controller.selectEntry(entry)
    }
}
