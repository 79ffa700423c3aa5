/*
 * Holds an account, its token string and an optional smsConfirmation value.
 */
package com.ll100.leaf.model

class AccountToken : Entity() {
    lateinit var account: Account
    var smsConfirmation: AccessToken? = null
    lateinit var token: String
}
