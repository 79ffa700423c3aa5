/*
 * Builds an entry preview that can absorb whole pages of text entries.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.PaperEntry

class TextPageItem(entry: PaperEntry) : EntryPreview(entry) {

  fun addPageItems(page: TestPage): Boolean {
    // An empty page.entries list makes first() throw NoSuchElementException.
    if (page.entries.first().type == EntryType.text) {
      entries.addAll(page.entries)
      return true
    }

    return false
  }

}
