/*
 * Discards every write and reports nothing stored: get always returns null, and keys returns a
 * fresh empty list.
 */
package com.ll100.storage

import java.util.LinkedList

class NullStorage: Storage {
    override fun <T> put(key: String, o: T?, transformer: Serializer<T>) {
    }

    override fun <T> get(key: String, transformer: Serializer<T>): T? {
        return null
    }

    override fun remove(key: String) {
    }

    override fun clear() {
    }

    override fun keys(): Iterable<String> {
        return LinkedList()
    }

    // The block is not executed
    override fun transaction(block: () -> Unit) {
    }
}
