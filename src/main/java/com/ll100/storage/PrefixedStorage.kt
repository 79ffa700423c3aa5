/*
 * Namespaces the keys of a wrapped storage: put, get and remove prepend the prefix, and keys lists
 * only prefixed keys with the prefix stripped.
 */
package com.ll100.storage

class PrefixedStorage(private val storage: Storage, private val prefix: String = "") : Storage {

    override fun transaction(block: () -> Unit) {
        block()
    }

    override fun <T> entry(key: String, transformer: Serializer<T>): StorageEntry<T> {
        return StorageEntry(key, this, transformer)
    }

    override fun <T> put(key: String, o: T?, transformer: Serializer<T>) {
        storage.put(prefix + key, o, transformer)
    }

    override fun <T> get(key: String, transformer: Serializer<T>): T? {
        return storage.get(prefix + key, transformer)
    }

    override fun remove(key: String) {
        storage.remove(prefix + key)
    }

    /**
     * Clears the whole wrapped storage, including keys outside this prefix.
     */
    override fun clear() {
        storage.clear()
    }

    override fun keys(): Iterable<String> {
        // With prefix "a." and stored keys "a.x" and "b.y", the result is just "x"; the empty
        // default prefix passes every key through unchanged.
        return storage.keys().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
    }
}
