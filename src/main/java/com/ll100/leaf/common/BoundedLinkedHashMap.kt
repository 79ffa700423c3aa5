package com.ll100.leaf.common

/**
 * Removal happens on insert, so at most one eldest entry is dropped per put.
 */
class BoundedLinkedHashMap<T>(private val capacity: Int?) : LinkedHashMap<Any, T>() {

  // Drops the eldest entry once the size exceeds the capacity; a null capacity means no limit
  override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, T>): Boolean {
    return capacity != null && size > capacity
  }
}
