/*
 * Suite store indexed by id and by media type; mediaTypeIndex stays unset until setupIndexes runs.
 */
package com.ll100.leaf.model

class SuiteRepository : IndexedStore<Suite>() {
  override fun setupIndexes() {
    idIndex = indexes.createIndex(SuiteIdSelector)
    mediaTypeIndex = indexes.createIndex(SuiteMediaTypeSelector)
  }

  lateinit var mediaTypeIndex: KeyedIndex<MediaType2, Suite>
}
