/*
 * Maps a paper entry to 1 if it is a question and 0 otherwise, so the results can be summed.
 */
package com.ll100.leaf.model

import io.reactivex.functions.Function

object IsQuestionMapper: Function<PaperEntry, Int> {
  override fun apply(entry: PaperEntry): Int {
    return if (entry.type == EntryType.question) 1 else 0
  }
}
