/*
 * A User with an expiry date and an expiry flag that only this class can set.
 */
package com.ll100.leaf.model

import java.util.Date

class StudentMembership : User {
    var memberExpired: Boolean = false
        private set

    var memberExpiredOn: Date? = null

    constructor()
}
