/*
 * Describes a course with its coursewares, tags and counters; the id is set once at construction.
 */
package com.ll100.leaf.model

class Course2(id: Long) : Entity() {
    lateinit var name: String
    lateinit var coverUrl: String
    lateinit var description: String

    lateinit var lookupBy: String
    var grouping: String? = null

    /**
     * Recomputed on each read, needing an exact, case-sensitive RECOMMEND entry in tagList.
     */
    val isRecommend: Boolean
        get() = tagList.contains("RECOMMEND")

    var tagList: MutableList<String> = arrayListOf()

    var coursewares: List<Courseware2> = arrayListOf()

    var coursewaresCount: Int = 0
    var errorbagQuestionsCount: Int = 0

    init {
        this.id = id
    }
}
