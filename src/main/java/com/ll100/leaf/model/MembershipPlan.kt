/*
 * Describes a membership plan by code and name, with an optional subscription URL.
 */
package com.ll100.leaf.model

class MembershipPlan : Entity() {
    lateinit var code: String
    lateinit var name: String
    var membershipSubscriptionUrl: String? = null
}
