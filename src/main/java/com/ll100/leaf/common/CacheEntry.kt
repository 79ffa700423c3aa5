/*
 * Pairs a cache key with its value and the time the entry was created.
 */
package com.ll100.leaf.common

import org.joda.time.DateTime
import java.util.Date

class CacheEntry<out T>(val key: String, val value: T) {
    val cachedAt = Date()
        get() {
            return field ?: DateTime.now().minusDays(7).toDate()
        }
}
