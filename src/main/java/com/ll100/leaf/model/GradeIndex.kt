/*
 * Store of grades with an id index, looked up by Grade2.id.
 */
package com.ll100.leaf.model

class GradeIndex: IndexedStore<Grade2>() {
    override fun setupIndexes() {
        idIndex = indexes.createIndex { it.id }
    }
}
