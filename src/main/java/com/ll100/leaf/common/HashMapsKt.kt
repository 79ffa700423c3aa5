/*
 * Chainable HashMap helpers that change and return the receiver; in mergeMaps, later maps win on
 * duplicate keys.
 */
package com.ll100.leaf.common

fun <K, V> HashMap<K, V>.putAllInto(map: Map<K, V>): HashMap<K, V> {
  this.putAll(map)
  return this
}

fun <K, V> HashMap<K, V>.putInto(key: K, value: V): HashMap<K, V> {
  this[key] = value
  return this
}

fun <K, V> List<Map<K, V>>.mergeMaps(): Map<K, V> {
  return this.fold(hashMapOf<K, V>()) { acc, map ->
    acc.putAllInto(map)
  }
}
