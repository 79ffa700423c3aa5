/*
 * Pairs a StudentMembership with a join date; both must be set before either is read.
 */
package com.ll100.leaf.model

import java.util.Date

class ClassEnrollment : Entity {
    lateinit var joinedAt: Date
    lateinit var student: StudentMembership

    constructor() {

    }
}
