/*
 * A question category grouped by label. Its title is the name, and pageCachedKey builds a cache
 * key from the id.
 */
package com.ll100.leaf.model

class QuestionCategory : Entity(), Titled {
    lateinit var group: String
    lateinit var name: String
    var errorbagQuestionsCount = 0

    override val title: String get() {
        return name
    }

    fun pageCachedKey(): String {
        return "question-category- $id"
    }

    override fun headingType(): String {
        return "QuestionCategory"
    }
}
