/*
 * Extends PageBuilder with one group-split rule and several merge rules for building a page
 * sequence. Each incoming page is compared with the section's last page. A suite page takes over a
 * preceding entry page, and consecutive entry pages fold into one. A question page takes in a
 * preceding cloze suite, or any trailing pages it reports as the same page. A false result leaves
 * placing the page to the caller.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.SuiteType

class PageMerger : PageBuilder() {

    init {
        // Returns true only when a non-question page follows a group whose last page is a question
        // page.
        groupSplitter = { currentPage, lastGroup ->
            val lastPage = lastGroup.last()
            if (currentPage is QuestionPage || lastPage !is QuestionPage) {
                false
            } else {
                true
            }
        }
    }

    override fun tryMergeIntoGroup(page: TestPage, section: Section): Boolean {
        val lastPage = section.lastPage() ?: return false

        // The suite copies the entry page's items and replaces it.
        if (page is SuitePage && lastPage is EntryPage) {
            page.addPageItems(lastPage)
            section.replaceLastPage(page)
            return true
        }

        // The later entry page is folded into the earlier one, which stays in place.
        if (page is EntryPage && lastPage is EntryPage) {
            lastPage.mergePage(page)
            section.replaceLastPage(lastPage)
            return true
        }

        if (lastPage is SuitePage && lastPage.suite.type == SuiteType.cloze && page is QuestionPage) {
            page.prependPage(lastPage)
            section.replaceLastPage(page)
            return true
        }

        if (page is QuestionPage) {
            return absorbPreviousPages(page, section)
        }

        return false
    }

    /**
     * Pops matching pages from the end, prepending each so their original order survives, then
     * appends the combined page; with no match, nothing is added.
     */
    fun absorbPreviousPages(page: QuestionPage, section: Section): Boolean {
        var entry = section.lastPage()
        var merged = false
        while (entry != null && page.isSamePage(entry)) {
            merged = true
            section.removeLastPage()
            page.prependPage(entry)
            entry = section.lastPage()
        }
        if (merged) {
            section.appendPageToLastGroup(page)
        }
        return merged
    }
}
