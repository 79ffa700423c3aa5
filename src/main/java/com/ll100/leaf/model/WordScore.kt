/*
 * Score for one word, stored as a string.
 */
package com.ll100.leaf.model

class WordScore : Entity {
    lateinit var word: String
    lateinit var score: String
    /**
     * Parses on each read; non-numeric text throws rather than giving null.
     */
    val doubleScore: Double?
        get() {
            return java.lang.Double.parseDouble(score)
        }

    constructor()

}
