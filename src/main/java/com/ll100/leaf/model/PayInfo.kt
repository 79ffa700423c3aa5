/*
 * Entity holding a payment string; reading it unassigned throws
 * UninitializedPropertyAccessException.
 */
package com.ll100.leaf.model

class PayInfo : Entity() {
    lateinit var payString: String
}
