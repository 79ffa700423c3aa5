/*
 * Turns a JSON enum string into a value of E, or null.
 */
package com.ll100.leaf.common

interface Deserializer<out E> {
    fun deserialize(jsonEnum: String): E?
}
