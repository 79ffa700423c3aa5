/*
 * Textbook record that derives a display name, event properties and a cache key from its series,
 * volume, subject and id.
 */
package com.ll100.leaf.model

class Textbook : Entity, EventTrackable {
    lateinit var series: String
    lateinit var volumeName: String
    var gradeCode: String? = null
    lateinit var subject: Subject2
    lateinit var edition: Edition

    constructor()

    /**
     * Joins series and volume with one space; reading it before both are set throws.
     */
    val fullname: String get() {
        return String.format("%s %s", this.series, this.volumeName)
    }


    override fun eventProps(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>("学科" to subject.name, "教材" to series, "教科书" to fullname)

    }
    /**
     * Subject id 3 and textbook id 7 give "SUBJECT-3-schoolbook-7".
     */
    fun toCacheKey(): String {
        return "SUBJECT-" + this.subject.id + "-schoolbook-" + this.id
    }
}
