/*
 * Score kinds that can be read from JSON strings.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.Deserializer

enum class ScoreKind : Deserializer<ScoreKind> {
    state,
    score;

    /**
     * Needs an exact, case-sensitive name; any other string gives null.
     */
    override fun deserialize(jsonEnum: String): ScoreKind? {
        when (jsonEnum) {
            "score" -> return score
            "state" -> return state
            else -> return null
        }
    }
}
