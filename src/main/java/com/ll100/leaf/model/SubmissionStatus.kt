/*
 * Submission states decoded from JSON strings.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.Deserializer

enum class SubmissionStatus : Deserializer<SubmissionStatus> {
  pending,
  wrong,
  correct,
  processed;

  /**
   * Each of the four exact names maps to its constant; any other string returns null rather than
   * reaching valueOf and throwing.
   */
  override fun deserialize(jsonEnum: String): SubmissionStatus? {
    return when (jsonEnum) {
      "pending" -> valueOf(jsonEnum)
      "wrong" -> valueOf(jsonEnum)
      "correct" -> valueOf(jsonEnum)
      "processed" -> valueOf(jsonEnum)
      else -> {
        null
      }
    }
  }
}
