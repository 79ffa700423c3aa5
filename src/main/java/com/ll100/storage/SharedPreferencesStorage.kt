/*
 * Persists values as strings in Android SharedPreferences. put serializes through the given
 * Serializer and writes the string, and get reads it back, with null for a missing key, and
 * deserializes it. Each write opens its own editor and commits it at once.
 */
package com.ll100.storage

import android.content.SharedPreferences

class SharedPreferencesStorage(private val preferences: SharedPreferences) : Storage {

    override fun transaction(block: () -> Unit) {
        block()
    }

    override fun <T> entry(key: String, transformer: Serializer<T>): StorageEntry<T> {
        return StorageEntry(key, this, transformer)
    }

    fun putString(key: String, s: String?) {
        // commit writes synchronously, so the call blocks until the value is stored.
        preferences.edit()
            .putString(key, s)
            .commit()
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    override fun remove(key: String) {
        preferences.edit()
            .remove(key)
            .commit()
    }

    override fun clear() {
        preferences.edit()
            .clear()
            .commit()
    }

    override fun keys(): Iterable<String> {
        // Lists every key in the preferences, whatever type its value was stored as.
        return preferences.all.keys
    }

    override fun <T> put(key: String, o: T?, transformer: Serializer<T>) {
        putString(key, transformer.serialize(o))
    }

    /**
     * A missing key hands null to deserialize, which decides the result.
     */
    override fun <T> get(key: String, transformer: Serializer<T>): T? {
        return transformer.deserialize(getString(key))
    }

}
