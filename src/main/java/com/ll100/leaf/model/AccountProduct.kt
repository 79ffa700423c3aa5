/*
 * Entity linking an account to a product, which is typed as Subject2.
 */
package com.ll100.leaf.model

class AccountProduct : Entity() {
    lateinit var account: Account
    lateinit var product: Subject2
}
