/*
 * Dashboard state whose event properties carry only the primary teachership's subject name, when
 * one is set.
 */
package com.ll100.leaf.model

class Dashboard : Entity(), EventTrackable {
  var primaryTeachership: Teachership? = null
  var primaryClazz: Grade2? = null
  var unreadedNoticesCount: Int = 0
  var point: Int = 0

  override fun eventProps(): MutableMap<String, Any> {
    // The local copy lets the null check smart-cast a mutable var; with no teachership the result
    // is an empty map.
    val primaryTeachership = primaryTeachership
    if (primaryTeachership != null) {
      return mutableMapOf(
          "教授学科" to primaryTeachership.subject.name
      )
    }
    return HashMap<String, Any>()
  }
}
