/*
 * Entity carrying an optional token string, null until assigned.
 */
package com.ll100.leaf.model

class TokenHolder : Entity() {
    var token: String? = null
}
