/*
 * Links a teacher and a subject to a class id, which defaults to 0.
 */
package com.ll100.leaf.model

class Teachership : Entity() {
  lateinit var teacher: Teacher
  lateinit var subject: Subject2
  var clazzId: Long = 0
}
