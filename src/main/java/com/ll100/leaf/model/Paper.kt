/*
 * A paper with partitions and ordered entries; it counts its question entries and gathers their
 * questions into a QuestionIdsLoader.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.CollectionUtils

class Paper : Courseware2() {
  var partitionName: String? = null
  lateinit var totalScore: String
  var partitions: List<Partition> = ArrayList()
  var entries: List<PaperEntry> = ArrayList()

  val questionsCount: Int
    get() {
      // Adds 1 for each question entry, so entries [heading, question, question] give 2.
      return CollectionUtils.sumBy(entries, IsQuestionMapper)
    }

  fun buildQuestionRepo(): QuestionIdsLoader {
    val repo = QuestionIdsLoader()
    for (entry in entries) {
      if (entry.isQuestion) {
        // Every question-type entry must carry a non-null question, or !! throws here.
        repo.addItem(entry.question!!)
      }
    }
    return repo
  }

}
