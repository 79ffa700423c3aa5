/*
 * A class with its school, editions and schoolbooks. It can look up a schoolbook by subject and
 * supplies event properties.
 */
package com.ll100.leaf.model

class Grade2: Entity(), EventTrackable {
    lateinit var fullname: String
    lateinit var gradeCode: String
    var studentshipsCount: Int = 0
    lateinit var school: RegionAuth
    var vampire: MembershipPlan? = null
    var editions: List<Edition> = listOf()
    var schoolbooks: List<Textbook> = listOf()

    fun findSchoolbook(subject: Subject2): Textbook? {
        // Returns the first schoolbook whose subject equals the given one, or null when none
        // matches.
        return schoolbooks.firstOrNull { it.subject == subject }
    }

    override fun eventProps(): EventProps {
        // Region parts are joined with " / ", so ["A", "B"] becomes "A / B"; school must be set
        // before this call.
        return mutableMapOf("区域" to school.region.joinToString(" / "), "学校" to school.name, "班级" to fullname)
    }
}
