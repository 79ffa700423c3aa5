package com.ll100.leaf.model

import io.reactivex.c.e_2

/**
 * Mapper for summing: 1 for a question entry, 0 otherwise.
 */
object IsQuestionMapper: e_2<PaperEntry, Int> {
  override fun a(entry: PaperEntry): Int {
    return if (entry.type == EntryType.question) 1 else 0
  }
}
