package com.ll100.leaf.model

class Subject : Entity() {
    /**
     * Non-null after deserialization; reading earlier throws.
     */
    lateinit var name: String
}
