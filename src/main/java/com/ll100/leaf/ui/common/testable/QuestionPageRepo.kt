/*
 * Indexes question pages by entry id and by suite id. Pages whose question has no suite are
 * grouped under -1.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.IndexedStore
import com.ll100.leaf.model.KeyedIndex

class QuestionPageRepo : IndexedStore<QuestionPage>() {

  lateinit var suiteId: KeyedIndex<Long, QuestionPage>

  override fun setupIndexes() {
    this.idIndex = indexes.createIndex { it.entryId }
    // Pages without a suite are grouped under -1
    this.suiteId = indexes.createIndex { it.question.suiteId ?: -1L }
  }
}
