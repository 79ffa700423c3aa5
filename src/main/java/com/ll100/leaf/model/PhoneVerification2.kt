package com.ll100.leaf.model

/**
 * The account must be set before it is read; smsConfirmation may stay null.
 */
class PhoneVerification2 : Entity() {
    lateinit var unconfirmedPhone: String
    lateinit var token: String
    var smsConfirmation: AccessToken? = null
    lateinit var account: Account
}
