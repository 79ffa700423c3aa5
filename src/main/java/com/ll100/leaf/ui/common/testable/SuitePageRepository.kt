/*
 * An indexed store of suite pages with two lookups, by entry id through idIndex and by suite id
 * through pagesBySuiteId; pagesBySuiteId is unset until setupIndexes runs.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.IndexedStore
import com.ll100.leaf.model.KeyedIndex

class SuitePageRepository : IndexedStore<SuitePage>() {

  lateinit var pagesBySuiteId: KeyedIndex<Long, SuitePage>

  override fun setupIndexes() {
    this.idIndex = indexes.createIndex { it.entryId }
    this.pagesBySuiteId = indexes.createIndex { it.suite.id }
  }
}
