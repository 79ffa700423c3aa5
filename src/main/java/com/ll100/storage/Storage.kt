/*
 * Key-value store with pluggable serializers. By default, transaction just runs the block, and
 * entry binds a key and serializer to this store.
 */
package com.ll100.storage

interface Storage {
    fun <T> put(key: String, o: T?, transformer: Serializer<T>)

    operator fun <T> get(key: String, transformer: Serializer<T>): T?

    fun remove(key: String)

    fun clear()

    fun keys(): Iterable<String>

    fun transaction(block: () -> Unit) {
        block()
    }

    fun <T> entry(key: String, transformer: Serializer<T>): StorageEntry<T> {
        return StorageEntry(key, this, transformer)
    }
}
