/*
 * Subject entity with a code, a name and flags for two codes; for example, id 7 gives the cache
 * key "SUBJECT-7".
 */
package com.ll100.leaf.model

class Subject2 : Entity() {
  lateinit var code: String
  lateinit var name: String

  fun toCacheKey(): String {
    return "SUBJECT-$id"
  }

  val isChinese: Boolean
    get() {
      return code == "chinese"
    }

  val isEnglish: Boolean
    get() {
      return code == "english"
    }

}
