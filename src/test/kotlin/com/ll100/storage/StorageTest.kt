/*
 * Checks two storage wrappers over a MemoryStorage, using a serializer that writes null as an
 * empty string and reads values back unchanged. TwoLevelStorage keeps a value after its first
 * read, so a change made straight to the backing goes unseen, while its own writes and clear reach
 * the backing. PrefixedStorage stores under its prefix, lists its keys without it and removes only
 * its own.
 */
package com.ll100.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StorageTest {
    private val text = object : Serializer<String> {
        override fun serialize(value: String?): String = value ?: ""
        override fun deserialize(value: String?): String? = value
    }

    @Test
    fun twoLevelStorageServesReadsFromMemoryOnceLoaded() {
        val backing = MemoryStorage()
        backing.put("name", "stored", text)
        val storage = TwoLevelStorage(backing)

        assertEquals("stored", storage.get("name", text))
        backing.put("name", "changed behind", text)
        assertEquals("stored", storage.get("name", text))

        storage.put("name", "new", text)
        assertEquals("new", backing.get("name", text))
        storage.clear()
        assertNull(storage.get("name", text))
        assertEquals(listOf<String>(), backing.keys().toList())
    }

    @Test
    fun prefixedStorageKeepsItsKeysApart() {
        val backing = MemoryStorage()
        backing.put("other", "x", text)
        val storage = PrefixedStorage(backing, "cache.")

        storage.entry("account", text).value = "kate"
        assertEquals("kate", backing.get("cache.account", text))
        assertEquals(listOf("account"), storage.keys().toList())
        storage.remove("account")
        assertEquals(listOf("other"), backing.keys().toList())
    }
}
