/*
 * Describes a school class by name, with its teacher id and student memberships.
 */
package com.ll100.leaf.model

class Clazz : Entity() {
    var teacherId: Int = 0
    var clazzId: Int = 0
    lateinit var name: String
    var students: List<StudentMembership> = ArrayList()
}
