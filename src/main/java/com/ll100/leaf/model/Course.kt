/*
 * Course entity; reading code or name before assignment throws
 * UninitializedPropertyAccessException.
 */
package com.ll100.leaf.model

class Course : Entity() {
    lateinit var code: String
    lateinit var name: String
}
