/*
 * Teachership store indexed by id and by class id; the clazzId index stays unset until
 * setupIndexes runs.
 */
package com.ll100.leaf.model

class TeachershipRepository : IndexedStore<Teachership>() {

  lateinit var clazzId: KeyedIndex<Long, Teachership>

  override fun setupIndexes() {
    idIndex = indexes.createIndex(TeachershipIdSelector)
    clazzId = indexes.createIndex(TeachershipClazzIdSelector)
  }
}
