/*
 * Holds one class assignment: its stage, assigner, class, subject, dates and included homeworks,
 * plus per-homework statistics. The helpers answer lookups over those lists, and eventProps builds
 * analytics properties from the assigner, publish date and class.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.putAllInto
import java.util.Date

class Workathon : Entity(), EventTrackable {
    companion object {
        /**
         * Maps each of the three stage labels to its stage code.
         */
        val stages = hashMapOf("预习" to "prepare", "课堂" to "classroom", "课后" to "home")
    }

    lateinit var stage: String

    lateinit var assignerName: String
    lateinit var clazz: Grade2
    var clazzFullname: String? = null
        /**
         * Only code inside this class can assign it.
         */
        private set
    lateinit var publishedOn: Date
    lateinit var subject: Subject2
    var remark: String? = null
    lateinit var createdAt: Date
    var workathonersCount: Int = 0
    var homeworks: List<TextbookCourseware> = ArrayList()

    var deadlineAt: Date? = null

    var rowId: String? = null

    var homeworkStats: List<HomeworkPaperStatistic> = ArrayList()

    val homeworkStatsMapping: Map<Long, HomeworkPaperStatistic>
        get() = homeworkStats.associateBy { it.homeworkId }

    fun hasHomework(homeworkId: Long?): Boolean {
        return homeworks.any { it.id == homeworkId }
    }

    override fun eventProps(): Map<String, Any> {
        // This reads assignerName, publishedOn and clazz, so all three must be set before it is
        // called.
        return hashMapOf<String, Any>(
                "布置人" to assignerName,
                "布置时间" to publishedOn
        ).putAllInto(clazz.eventProps())
    }
}
