/*
 * Binds one key and serializer to a storage, so reading value calls get and assigning it calls
 * put.
 */
package com.ll100.storage

class StorageEntry<T>(private val key: String, private val storage: Storage, private val transformer: Serializer<T>) {

    var value: T?
        get() = storage.get(key, transformer)
        set(value) = storage.put(key, value, transformer)
}
