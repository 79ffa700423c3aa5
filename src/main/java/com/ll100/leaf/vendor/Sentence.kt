/*
 * Holds the word-level details of one evaluated sentence, with an empty list by default.
 */
package com.ll100.leaf.vendor

import com.ll100.leaf.model.Mappable
import java.io.Serializable

class Sentence: Mappable, Serializable {
  var details: List<WordDetail> = ArrayList()
}
