/*
 * Carries an error message and, optionally, response headers. When built with the message-only
 * constructor, headers stays unset, and reading it throws UninitializedPropertyAccessException.
 */
package com.ll100.leaf.client

import java.util.HashMap

open class ClientRequestException : LeafException {
    lateinit var headers: HashMap<String, String>
    constructor(detailMessage: String): super(detailMessage) {}

    constructor(detailMessage: String, headers: HashMap<String, String>) : super(detailMessage) {
        this.headers = headers
    }
}
