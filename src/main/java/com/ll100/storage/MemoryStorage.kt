/*
 * Keeps values as live objects in a hash map and never uses the serializer; put with null removes
 * the key, and transaction just runs the block.
 */
package com.ll100.storage

class MemoryStorage(private val map: HashMap<String, Any> = hashMapOf()) : Storage {

    override fun transaction(block: () -> Unit) {
        block()
    }

    override fun <T> entry(key: String, transformer: Serializer<T>): StorageEntry<T> {
        return StorageEntry(key, this, transformer)
    }

    override fun clear() {
        map.clear()
    }

    override fun remove(key: String) {
        map.remove(key)
    }

    override fun keys(): Iterable<String> {
        return map.keys
    }

    override fun <T> put(key: String, o: T?, transformer: Serializer<T>) {
        if (o == null) {
            map.remove(key)
        } else {
            map[key] = o as Any
        }
    }

    /**
     * Unchecked cast, so a stored value of another type is not caught here but where the caller
     * uses it.
     */
    override fun <T> get(key: String, transformer: Serializer<T>): T? {
        return map[key] as T?
    }
}
