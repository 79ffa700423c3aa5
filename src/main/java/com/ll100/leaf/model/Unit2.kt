/*
 * Describes a textbook unit that shows its name as a Titled heading of type Unit.
 */
package com.ll100.leaf.model

class Unit2(name: String) : Entity(), Titled {
    var name: String = name
    var tagList: MutableList<String> = mutableListOf()

    var errorbagQuestionsCount: Int = 0
    var unitTextsCount: Int? = null

    override val title: String get() {
        return name
    }

    fun pageCachedKey(): String {
        // The key keeps the space after the dash, e.g. id 7 gives "unit- 7".
        return "unit- $id"
    }

    override fun headingType(): String {
       return "Unit"
    }
}
