/*
 * One word's raw evaluation result. getOverall turns overall into text through ScoreUtils, passing
 * along the incompatible flag.
 */
package com.ll100.leaf.vendor

import com.ll100.leaf.model.Mappable
import java.io.Serializable

class WordDetail: Mappable, Serializable {
  var overall: Double = 0.toDouble()
  lateinit var word: String

  fun getOverall(incompatible: Boolean): String {
    return "${ScoreUtils.getOverall(overall, incompatible)}"
  }
}
