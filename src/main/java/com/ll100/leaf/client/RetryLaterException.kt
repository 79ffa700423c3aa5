/*
 * A LeafException subtype built from a message; it adds no fields of its own.
 */
package com.ll100.leaf.client

class RetryLaterException(message: String) : LeafException(message)
