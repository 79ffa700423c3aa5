/*
 * Keeps every index made for one item type so that each add or remove reaches all of them.
 */
package com.ll100.leaf.model

class IndexRegistry<T> {
    private val indexes = mutableListOf<KeyedIndex<*,T>>()

    /**
     * A new index sees only items added after it is created; items already added are not
     * back-filled.
     */
    fun <K> createIndex(action: (T) -> K): KeyedIndex<K, T> {
        val index = KeyedIndex<K, T>(action)
        indexes.add(index)
        return index
    }

    fun add(item: T) {
        indexes.forEach {  it.add(item) }
    }

    fun remove(item: T) {
        indexes.forEach { it.remove(item) }
    }
}
