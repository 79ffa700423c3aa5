/*
 * Fronts a backing storage with an in-memory cache. Writes go to memory first and then to the
 * backing store, and reads try memory before falling back. Keys always come from the backing store
 * only.
 */
package com.ll100.storage

class TwoLevelStorage(private val storage: Storage) : Storage {
    private val memory = MemoryStorage()

    override fun transaction(block: () -> Unit) {
        block()
    }

    override fun <T> entry(key: String, transformer: Serializer<T>): StorageEntry<T> {
        return StorageEntry(key, this, transformer)
    }

    override fun <T> put(key: String, o: T?, transformer: Serializer<T>) {
        memory.put(key, o, transformer)
        storage.put(key, o, transformer)
    }

    override fun <T> get(key: String, transformer: Serializer<T>): T? {
        val hit = memory.get(key, transformer)

        // A null from memory counts as a miss, so keys absent from memory always reach the backing
        // store.
        if (hit != null) {
            return hit
        }

        // Cache values read from the backing storage in memory
        return storage.get(key, transformer)?.apply {
            memory.put(key, this, transformer)
        }
    }

    override fun remove(key: String) {
        storage.remove(key)
        memory.remove(key)
    }

    override fun clear() {
        // Removes the keys one by one rather than calling clear, so a PrefixedStorage backing
        // loses only its own prefixed keys.
        keys().forEach(storage::remove)
        memory.clear()
    }

    override fun keys(): Iterable<String> {
        return storage.keys()
    }
}
