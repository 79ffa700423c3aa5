/*
 * Holds one evaluated recording. generate turns every word of every sentence into a WordScore and
 * sets score to their average. fillTo copies those results onto a ScoreEntry, and stagingMessage
 * prints them one per line. sentences must be set before generate runs, or the lateinit access
 * throws.
 */
package com.ll100.leaf.vendor

import com.ll100.leaf.common.CollectionUtils
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.ScoreEntry
import com.ll100.leaf.model.WordScore
import io.reactivex.functions.Function
import java.io.File
import java.io.Serializable

class EvaluationItem: Mappable, Serializable {
  var score: Double = 0.toDouble()
  lateinit var sentences: ArrayList<Sentence>
  var tmpPcmFile: File? = null
  var speakableDetails: ArrayList<WordScore> = arrayListOf()

  fun fillTo(entry: ScoreEntry): Unit {
    entry.details = speakableDetails
    entry.score = "$score"
  }

  /**
   * Entries are appended, not replaced, so a second call adds every word again.
   */
  fun generate(incompatible: Boolean): Unit {
    for (sentence in sentences) {
      for (detail in sentence.details) {
        val speakable = WordScore()
        speakable.word = detail.word
        speakable.score = detail.getOverall(incompatible)

        speakableDetails.add(speakable)
      }
    }

    // The average is taken over each word's doubleScore, so every word counts equally, whatever
    // sentence it came from.
    score = CollectionUtils.average(speakableDetails, Function<WordScore, Double> { it.doubleScore })
  }

  fun stagingMessage(): String {
    val builder = StringBuffer()
    for (detail in speakableDetails) {
      builder.append("${detail.word}${detail.score}\n")
    }
    return builder.toString()
  }
}
