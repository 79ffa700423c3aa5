/*
 * Holds a signed-in account's profile, role and owned product codes. Role checks and equality
 * depend on the wrapped user. eventProps turns the profile into analytics properties.
 */
package com.ll100.leaf.model

import java.util.Date

open class Account : Entity(), EventTrackable {
    lateinit var user: User
    lateinit var name: String
    var nickname: String? = null
    var avatarUrl: String? = null
    var phone: String? = null
    var phoneRequired: Boolean = false
    var lastPasswordChangedAt: Date? = null

    var primaryCity: City? = null
    var studentExtra: UserAccount? = null
    var teacherExtra: Dashboard? = null

    var primaryGrade: Grade? = null
    var channels: List<String> = ArrayList()
    var ownProductCodes: List<String> = ArrayList()

    val displayName: String
        get() {
            // Falls back to the required name when no nickname is set.
            return nickname ?: name
        }

    open val isStudent: Boolean
        get() {
            return user is StudentMembership
        }

    open val isTeacher: Boolean
        get() {
            return user is Teacher
        }

    /**
     * An item whose productCode is null counts as owned, so only coded items are checked against
     * ownProductCodes.
     */
    fun isOwned(ownable: ProductCoded): Boolean {
        ownable.productCode?.let {
            return this.isOwned(it)
        } ?: return true
    }

    fun isOwned(productCode: String): Boolean {
        return ownProductCodes.contains(productCode)
    }

    val isSchoolSubscription: Boolean
        get() {
            // True only when every link in the chain is present and the subscription URL is
            // non-blank.
            return studentExtra?.primaryClazz?.vampire?.membershipSubscriptionUrl.isNullOrBlank().not()
        }

    val student: StudentMembership?
        get() {
            return user as? StudentMembership
        }

    /**
     * Two accounts are equal when their users are equal, matching hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Account) {
            return other.user == user
        } else {
            return super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return user.hashCode()
    }

    override fun eventProps(): Map<String, Any> {
        return mutableMapOf(
            "\$name" to this.name,
            "昵称" to (this.nickname ?: ""),
            "\$phone" to if (this.phone != null) { "+86${this.phone}" } else { "" },
            "用户编号" to user.usercode
        )
    }
}
