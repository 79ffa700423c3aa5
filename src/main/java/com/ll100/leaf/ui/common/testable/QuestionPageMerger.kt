/*
 * Sets up a PageBuilder that accepts only question and entry-preview pages and starts a new group
 * when a preview follows a question page.
 */
package com.ll100.leaf.ui.common.testable

class QuestionPageMerger(private var combineQuestion: Boolean) : PageBuilder() {
  init {
    pageAcceptor = { page, section ->
      page is QuestionPage || page is EntryPreview
    }
    groupSplitter = { page, group ->
      page is EntryPreview && group.last() is QuestionPage
    }
  }

  /**
   * Merging happens only when combineQuestion is set and both this page and the section's last
   * page are question pages; otherwise the builder handles the page normally.
   */
  override fun tryMergeIntoGroup(page: TestPage, section: Section): Boolean {
    val lastPage = section.lastPage() ?: return false

    if (page is QuestionPage && lastPage is QuestionPage) {
      if (combineQuestion) {
        // The earlier page's entries are placed ahead of this page's own, and then the merged page
        // takes the earlier page's place.
        page.entries.addAll(0, lastPage.entries)
        section.replaceLastPage(page)
        return true
      }
    }

    return false
  }
}
