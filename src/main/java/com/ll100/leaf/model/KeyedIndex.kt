/*
 * Groups items into lists by a computed key. Duplicates are kept, and the lookups return the
 * newest match or the whole list.
 */
package com.ll100.leaf.model

class KeyedIndex<K, T>(private val keyFunction: (T) -> K) {
    private val buckets: MutableMap<K, MutableList<T>> = hashMapOf()

    fun findLast(key: K): T? {
        // Returns the most recently added item for the key, or null if the key has no items.
        return buckets[key]?.lastOrNull()
    }

    fun findAll(key: K): MutableList<T> {
        // For an absent key this returns a fresh list that is not stored, so adding to it leaves
        // the index unchanged.
        return buckets[key] ?: mutableListOf()
    }

    fun remove(item: T) {
        // The key is recomputed here, so an item whose key has changed since it was added is
        // looked up in the wrong bucket.
        val key = keyFunction(item)
        val bucket = buckets[key] ?: mutableListOf()
        if (bucket.isNotEmpty()) {
            bucket.remove(item)
        }
        // The bucket is stored even when empty, so a removed key stays in the map with an empty
        // list.
        buckets[key] = bucket
    }

    fun add(item: T) {
        val key = keyFunction(item)
        val bucket = buckets[key] ?: mutableListOf()
        bucket.add(item)
        buckets[key] = bucket
    }
}
