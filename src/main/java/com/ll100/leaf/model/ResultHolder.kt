/*
 * A mutable box for one value, null until something sets it.
 */
package com.ll100.leaf.model

class ResultHolder<T> {
    var value: T? = null
}
