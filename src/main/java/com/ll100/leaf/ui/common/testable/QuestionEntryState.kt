package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry

/**
 * Adds no behaviour beyond QuestionPage for the given entry.
 */
class QuestionEntryState(entry: PaperEntry) : QuestionPage(entry)
