/*
 * An error response body whose reason stays null when it is absent.
 */
package com.ll100.leaf.model

class ErrorBody {
    var reason: String? = null
}
