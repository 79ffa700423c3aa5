/*
 * One entry of a paper, typed by EntryType; derived flags classify it as a question, a primary
 * heading or a secondary heading.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class PaperEntry : Entity() {
  var partitionId: Long? = null
  var column: Int? = null
  var questionNo: String? = null
  var contentHtml: String? = null
  var suite: Suite? = null
  var level: Int? = null
  var questionScore: BigDecimal? = null
  /**
   * This must be set before any flag below is read, or access throws.
   */
  lateinit var type: EntryType
  var question: Question? = null
  var formattedContent: List<BaseRecord> = ArrayList()

  val isQuestion: Boolean
    get() {
      return type == EntryType.question
    }

  val isPrimaryHeading: Boolean
    get() {
      // Only level-2 headings are primary; a null level fails the check.
      return type == EntryType.heading && level != null && level == 2
    }

  val isSecondaryHeading: Boolean
    get() {
      // Any heading that is not level 2 is secondary, so level 3 and a null level both count.
      return type == EntryType.heading && !this.isPrimaryHeading
    }
}
