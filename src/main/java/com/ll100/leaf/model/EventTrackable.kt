/*
 * Contract for objects that supply a property map for event tracking; implementers are
 * Serializable.
 */
package com.ll100.leaf.model

import java.io.Serializable

interface EventTrackable : Serializable {
    fun eventProps(): Map<String, Any>
}
