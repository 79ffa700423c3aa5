/*
 * Serializable base record whose equality and hash follow primaryValue, which is the id unless a
 * subclass overrides it.
 */
package com.ll100.leaf.model

import java.io.Serializable

open class Entity: Mappable, Serializable {
    var id: Long = 0

    open val primaryValue: Any?
        get() {
            return id
        }

    override fun equals(other: Any?): Boolean {
        // Two entities with the same primaryValue are equal even across subclasses; with the
        // default id, two unsaved records that both have id 0 compare equal.
        if (other is Entity && this.primaryValue != null) {
            return other.primaryValue == this.primaryValue
        }

        return super.equals(other)
    }

    override fun hashCode(): Int {
        // The hash follows the same value as equals so that equal entities land in the same hash
        // bucket.
        return this.primaryValue?.hashCode() ?: super.hashCode()
    }
}
