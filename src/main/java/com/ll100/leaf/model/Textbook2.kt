/*
 * Describes a textbook with its units, unit tags and error-bag question count.
 */
package com.ll100.leaf.model

class Textbook2 : Entity() {
    var units: List<Unit2> = arrayListOf()
    var errorbagQuestionsCount: Int = 0
    lateinit var name: String
    var unitTagList: List<String> = arrayListOf()
}
