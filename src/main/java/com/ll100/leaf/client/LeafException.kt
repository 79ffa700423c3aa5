/*
 * The base exception for app errors, subclassed for retry, account and audio failures.
 */
package com.ll100.leaf.client

open class LeafException(message: String) : Exception(message)
