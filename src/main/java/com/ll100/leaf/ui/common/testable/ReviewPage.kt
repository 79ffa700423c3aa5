package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry

/**
 * The page of a speech question, answered by reading aloud.
 */
class ReviewPage(entry: PaperEntry) : QuestionPage(entry)
