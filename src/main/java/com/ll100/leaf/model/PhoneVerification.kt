/*
 * Entity holding an unconfirmed phone number, its token, account and optional SMS access token.
 */
package com.ll100.leaf.model

class PhoneVerification : Entity() {
    lateinit var unconfirmedPhone: String
    lateinit var token: String
    var smsConfirmation: AccessToken? = null
    lateinit var account: Account
}
