/*
 * Caches values of type T per string key in one persistent Storage entry, serialized with Gson as
 * a list of CacheEntry. fetch either serves from the cache or always runs the request. request
 * runs the given action, or else defaultAction, and writes each emitted value through put. put
 * updates an in-memory BoundedLinkedHashMap, loaded lazily from storage, and rewrites the whole
 * stored list. Lookups through findEntry read the stored list directly, not the map.
 */
package com.ll100.leaf.common

import com.google.gson.reflect.TypeToken
import com.ll100.storage.Storage
import com.ll100.storage.StorageEntry
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import org.joda.time.DateTime
import org.joda.time.Days
import java.lang.reflect.Type
import java.util.LinkedList

class ValueCache<T : Any>(private val storage: Storage, key: kotlin.String, rawType: Type, maxAgeDays: Int) {
    /**
     * Overwritten by the constructor argument; maxSize bounds the in-memory map.
     */
    private var maxAgeDays = 3
    private var maxSize = 5
    var map: BoundedLinkedHashMap<T>? = null
        private set
    val entries: StorageEntry<LinkedList<CacheEntry<T>>>
    var defaultAction: (() -> Observable<T>)? = null

    /**
     * Only the token's raw class is passed on, so type arguments of a generic T are not part of
     * the stored element type.
     */
    constructor(storage: Storage, key: kotlin.String, token: TypeToken<T>, maxAgeDays: Int) : this(storage, key, token.rawType, maxAgeDays)

    init {
        this.maxAgeDays = maxAgeDays
        // The full LinkedList<CacheEntry<rawType>> type is built by hand so Gson can rebuild the
        // element type on load.
        this.entries = storage.entry(key, GsonConverter(ParameterizedTypeImpl(LinkedList::class.java, ParameterizedTypeImpl( CacheEntry::class.java, rawType))))
    }

    fun fetch(useCache: Boolean, key: kotlin.String = "DEFAULT", action: (() -> Observable<T>)? = null): Observable<T> {
        return when (useCache) {
            true -> fetchCached(key, action)
            else -> request(key, action)
        }
    }

    // Serves the cached value; once it is older than maxAgeDays, requests a fresh one and falls back to the cached value on error
    fun fetchCached(key: kotlin.String, action: (() -> Observable<T>)?): Observable<T> {
        val entry = findEntry(key)
        val value = entry?.value
        // A missing entry or a null value goes straight to the request path.
        return if (entry == null || value == null) {
            request(key, action)
        } else {
            // Counts whole days: a value cached 4 days ago with maxAgeDays 3 is refreshed, while
            // one exactly 3 days old is still served.
            val days = Days.daysBetween(DateTime(entry.cachedAt), DateTime.now())
            when (days.days > maxAgeDays) {
                true -> request(key, action).onErrorResumeNext(FallbackOnError(value))
                false -> Observable.just(value)
            }
        }
    }

    fun put(key: kotlin.String, value: T) {
        ensureMap()
        map!!.put(key, value)
        storage.transaction {
            val caches = LinkedList<CacheEntry<T>>()
            // The whole map is snapshotted, so the stored list holds just what the bounded map
            // kept.
            for ((key, value) in map!!) {
                caches.add(CacheEntry(key.toString(), value))
            }
            entries.value = caches
        }
    }

    private fun ensureMap() {
        // Locking makes concurrent first callers load the stored entries only once.
        synchronized(this) {
            if (map == null) {
                map = BoundedLinkedHashMap(maxSize)
                entries.value?.forEach {
                    map!!.put(it.key, it.value)
                }
            }
        }
    }

    fun findEntry(key: kotlin.String): CacheEntry<T>? {
        return entries.value?.firstOrNull { it.key == key }
    }

    fun getValue(key: kotlin.String): T? {
        return findEntry(key)?.value
    }

    fun request(key: kotlin.String, action: (() -> Observable<T>)?): Observable<T> {
        // With no action and no defaultAction this throws at once, before any Observable is
        // returned.
        val inAction = action ?: defaultAction!!
        // Every emitted value is cached as a side effect, before subscribers receive it.
        return inAction().doOnNext { this.put(key, it) }
    }

    fun fetchDefault(): Observable<T> {
        return fetchCached("DEFAULT", null)
    }

    fun requestDefault(): Observable<T> {
        return request("DEFAULT", null)
    }

    fun clear() {
        ensureMap()
        // Only the in-memory map is emptied; the stored list stays until the next put rewrites it.
        map!!.clear()
    }

    /**
     * Replaces any error with the cached value as a single-item Observable.
     */
    private class FallbackOnError<T>(private val value: T) : Function<Throwable, ObservableSource<out T>> {
        @Throws(Exception::class)
        override fun apply(error: Throwable): Observable<T> {
            return Observable.just(value)
        }
    }
}
