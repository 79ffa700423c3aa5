/*
 * Key selector that returns a teachership's id, for TeachershipRepository's id index.
 */
package com.ll100.leaf.model

object TeachershipIdSelector: (Teachership) -> Long {
  override fun invoke(it: Teachership): Long {
    return it.id
  }
}
