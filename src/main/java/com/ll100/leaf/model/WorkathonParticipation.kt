/*
 * Links one student to one workathon and that student's homework papers. Lookups by homework id go
 * through a map that is built lazily from homeworkPapers.
 */
package com.ll100.leaf.model

class WorkathonParticipation : Entity() {

    var student: StudentMembership? = null
    var workathon: Workathon? = null

    var homeworkPapers: List<HomeworkPaper> = ArrayList()

    /**
     * Stays null until the first lookup or update builds it.
     */
    private var homeworkPapersMapping: MutableMap<Long, HomeworkPaper>? = null

    val rowId: String
        get() {
            // This throws if workathon or its rowId is null.
            return workathon?.rowId!!
        }

    fun prepareHomeworkPapersMapping() {
        // The map is built only once, so papers added to homeworkPapers afterwards are not
        // indexed.
        if (homeworkPapersMapping != null) {
            return
        }

        homeworkPapersMapping = HashMap()
        for (homeworkPaper in homeworkPapers) {
            // If two papers share a homeworkId, the later one in the list wins.
            homeworkPapersMapping!![homeworkPaper.homeworkId] = homeworkPaper
        }
    }

    fun findHomeworkPaper(homeworkId: Long): HomeworkPaper? {
        prepareHomeworkPapersMapping()
        return homeworkPapersMapping?.get(homeworkId)
    }

    fun updateHomeworkPaper(newHomeworkPaper: HomeworkPaper) {
        prepareHomeworkPapersMapping()
        // This replaces the entry in the map only. The homeworkPapers list is left unchanged.
        homeworkPapersMapping!![newHomeworkPaper.homeworkId] = newHomeworkPaper
    }

    fun hasHomework(homeworkId: Long?): Boolean {
        // With a null workathon, the cast of null to Boolean throws, so workathon must be set.
        return workathon?.hasHomework(homeworkId) as Boolean
    }
}
