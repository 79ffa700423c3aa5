/*
 * Holds a user's unfinished homework and unread notice counts, primary class and membership
 * expiry, with checks on the expiry.
 */
package com.ll100.leaf.model

import java.util.Date

class UserAccount : Entity, EventTrackable {
    var unfinishedHomeworksCount: Int = 0
    var unreadedNoticesCount: Int = 0

    var memberExpiredOn: Date? = null
    var memberExpired: Boolean = false
        private set

    var primaryClazz: Grade2? = null

    constructor()

    fun isNeverMemberSubscribed(): Boolean {
        return memberExpiredOn == null
    }

    /**
     * Flag false and null date makes Date.after throw NullPointerException, so check
     * isNeverMemberSubscribed first.
     */
    fun isMemberExpired(): Boolean {
        return memberExpired || Date().after(memberExpiredOn)
    }

    /**
     * Gives an empty map when there is no expiry date.
     */
    override fun eventProps(): MutableMap<String, Any> {
        if (this.memberExpiredOn != null) {
            return mutableMapOf<String, Any>("会员过期时间" to this.memberExpiredOn!!)
        }
        return HashMap()
    }

}
