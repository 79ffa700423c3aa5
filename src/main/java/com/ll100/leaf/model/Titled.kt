/*
 * A serializable, mappable item exposing an id, a title and a heading type.
 */
package com.ll100.leaf.model

import java.io.Serializable

interface Titled : Mappable, Serializable {
    val id: Long?
    val title: String
    fun headingType(): String
}
