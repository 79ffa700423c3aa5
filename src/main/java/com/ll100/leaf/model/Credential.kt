/*
 * Entity carrying a password; reading it unassigned throws UninitializedPropertyAccessException.
 */
package com.ll100.leaf.model

class Credential : Entity() {
    lateinit var password: String
}
