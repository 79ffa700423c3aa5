/*
 * Describes a user profile whose equality and hash code depend only on the entity id.
 */
package com.ll100.leaf.model

import java.util.Date

open class User : Entity() {
    lateinit var username: String
    lateinit var usercode: String
    lateinit var nameOrder: String
    var name: String? = null
    var authcode: String? = null
    var gender: String? = null
    var genderText: String? = null
    var birthday: Date? = null
    var avatarUrl: String? = null

    /**
     * Exact lowercase match; a null or any other gender makes both isFemale and isMale false.
     */
    val isFemale: Boolean
        get() = "female" == gender

    val isMale: Boolean
        get() = "male" == gender

    override fun equals(other: Any?): Boolean {
        if (other is User) {
            // Any two User objects, subclasses included, with the same id are equal even if other
            // fields differ.
            return other.id == id
        }

        return super.equals(other)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
