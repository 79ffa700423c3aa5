/*
 * Pairs origin position and timing with recorded timing, a score string and optional per-word
 * details.
 */
package com.ll100.leaf.model

class ScoreEntry : Entity {
    var originPosition: String? = null
    var originTime: Double? = null
    var originDuration: Double? = null

    var recordTime: Double? = null
    var recordDuration: Double? = null

    var score: String? = null

    var details: List<WordScore>? = null

    constructor() {

    }
}
