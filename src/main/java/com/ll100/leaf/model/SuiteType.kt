/*
 * Suite kinds decoded from JSON; deserialize returns null for any string other than normal or
 * cloze.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.Deserializer

enum class SuiteType : Deserializer<SuiteType> {
  normal,
  cloze;

  override fun deserialize(jsonEnum: String): SuiteType? {
    return when (jsonEnum) {
      "normal" -> valueOf(jsonEnum)
      "cloze" -> valueOf(jsonEnum)
      else -> {
        null
      }
    }
  }
}
