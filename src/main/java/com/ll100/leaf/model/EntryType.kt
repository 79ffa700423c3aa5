/*
 * Kinds of paper entry, decoded from JSON strings.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.Deserializer

enum class EntryType : Deserializer<EntryType> {
  heading,
  question,
  suite,
  text;

  /**
   * Each of the four exact names maps to its constant; any other string, including a case variant
   * such as "Heading", returns null instead of throwing.
   */
  override fun deserialize(jsonEnum: String): EntryType? {
    return when (jsonEnum) {
      "heading" -> valueOf(jsonEnum)
      "question" -> valueOf(jsonEnum)
      "suite" -> valueOf(jsonEnum)
      "text" -> valueOf(jsonEnum)
      else -> {
        null
      }
    }
  }
}
