/*
 * Holds an access token string, which must be set before it is read.
 */
package com.ll100.leaf.model

class AccessToken : Entity {
    lateinit var token: String

    constructor() {

    }
}
