/*
 * Converts values of type T to and from strings, both sides nullable.
 */
package com.ll100.storage

interface Serializer<T> {
    fun serialize(value: T?): String
    fun deserialize(value: String?): T?
}
