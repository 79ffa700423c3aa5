/*
 * Per-page-kind callbacks; each defaults to a no-op, so implementers override only what they need.
 */
package com.ll100.leaf.ui.common.testable

interface PageListener {
    fun onQuestionPage(page: QuestionPage) {}
    fun onSuitePage(page: SuitePage) {}

    fun onPage(page: TestPage) {}

    fun onHeadingPage(page: EntryPreview) {}
}
