/*
 * Key selector that returns a teachership's class id, for TeachershipRepository's class index.
 */
package com.ll100.leaf.model

object TeachershipClazzIdSelector: (Teachership) -> Long {
  override fun invoke(it: Teachership): Long {
    return it.clazzId
  }
}
