/*
 * A list of items kept in step with a registry of indexes. Subclasses build their indexes in
 * setupIndexes, and addItem and clear update the list and every index together.
 */
package com.ll100.leaf.model

open class IndexedStore<T> {
    lateinit var idIndex: KeyedIndex<Long, T>
    val indexes = IndexRegistry<T>()
    private val items = mutableListOf<T>()

    init {
        // This runs during base construction, after indexes is initialized but before any subclass
        // property initializers.
        setupIndexes()
    }
    open fun setupIndexes() {
    }

    fun addItem(item: T?) {
        // Null items are skipped, so addAll can take lists with nulls in them.
        if (item != null) {
            indexes.add(item)
            items.add(item)
        }
    }

    fun addAll(data: List<T>) {
        data.forEach { addItem(it) }
    }

    fun clear() {
        // Each item is taken out of every index before the list is cleared, so the indexes stay in
        // step with the list.
        items.forEach {
            indexes.remove(it)
        }
        items.clear()
    }
}
