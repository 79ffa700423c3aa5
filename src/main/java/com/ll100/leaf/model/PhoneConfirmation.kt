/*
 * Carries a phone awaiting confirmation and its token, plus an optional SMS token and an optional
 * password-reset token.
 */
package com.ll100.leaf.model

class PhoneConfirmation() : Entity() {
    lateinit var unconfirmedPhone: String
    lateinit var token: String
    var smsConfirmation: AccessToken? = null

    var resetPassword: TokenHolder? = null
}
