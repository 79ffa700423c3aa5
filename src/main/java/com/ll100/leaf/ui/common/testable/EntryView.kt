/*
 * Wraps a paper entry as a single entry item, adding nothing.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry

class EntryView(entry: PaperEntry) : SingleEntryItem(entry)
