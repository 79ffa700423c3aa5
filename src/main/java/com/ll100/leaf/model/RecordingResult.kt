/*
 * Holds a recording's accuracy, audio URLs, score entries and spent time. It also reports its
 * score out of 100 as event properties.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class RecordingResult : Entity, EventTrackable {
    lateinit var accuracy: BigDecimal
    var rawAudioUrl: String? = null
    var audioUrl: String? = null
    var homeworkPaper: HomeworkPaper? = null
    var spentTime: Long = 0
    var entries: List<ScoreEntry> = ArrayList()

    private var score: String? = null

    constructor()

    fun setScore(score: String?) {
        this.score = score
    }

    /**
     * Rounds half-up to one decimal and treats a null score as "0", so "87.25" gives "87.3". A
     * non-numeric score throws NumberFormatException.
     */
    fun getScore(): String? {
        val defaultScore: String = if (this.score != null) {
            this.score as String
        } else {
            "0"
        }
        return BigDecimal.valueOf(java.lang.Double.parseDouble(defaultScore)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
    }

    /**
     * Prefers audioUrl; when both URLs are unset, toString returns the text "null" rather than a
     * null value.
     */
    fun audioUrl(): String? {
        if (this.audioUrl != null) {
            return this.audioUrl as String
        }
        return this.rawAudioUrl.toString()
    }

    override fun eventProps(): Map<String, Any> {

        // Rescales the one-decimal score to two places, so "87.3" becomes 87.30.
        val score = java.math.BigDecimal(this.getScore()).setScale(2, BigDecimal.ROUND_HALF_UP)
        val totalScore = java.math.BigDecimal(100).setScale(2, BigDecimal.ROUND_HALF_UP)

        return com.ll100.leaf.common.ScoreFormatter.buildResult(score, totalScore)
    }


}
