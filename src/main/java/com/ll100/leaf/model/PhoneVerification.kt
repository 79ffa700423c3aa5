package com.ll100.leaf.model

/**
 * A phone confirmation in progress. smsConfirmation stays null until one is given.
 */
class PhoneVerification : Entity() {
    lateinit var unconfirmedPhone: String
    lateinit var token: String
    var smsConfirmation: AccessToken? = null
}
