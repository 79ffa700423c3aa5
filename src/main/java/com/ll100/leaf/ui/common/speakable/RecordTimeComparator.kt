/*
 * Orders score entries by ascending recordTime, and compareValues sorts a null time first.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.ScoreEntry

class RecordTimeComparator : Comparator<ScoreEntry> {
  override fun compare(o1: ScoreEntry, o2: ScoreEntry): Int = compareValues(o1.recordTime, o2.recordTime)
}
