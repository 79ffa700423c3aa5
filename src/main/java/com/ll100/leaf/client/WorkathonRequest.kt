/*
 * Creates a workathon for a class by POST, with students, homeworks and scheduling sent as form
 * fields. The setters can run in any order before buildRequest, and the list setters write nested
 * keys indexed by list position.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.StudentMembership
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.teacher_homework.MaterialSelection
import okhttp3.Request
import org.joda.time.DateTime

class WorkathonRequest : ApiRequest<Workathon>(), AuthorizedRequest {

    fun buildMultipartBuilder(): WorkathonRequest {
        endpoint = ("/v2/teachers/{clazz}/workathons")
        return this
    }

    fun setClazz(clazz: Grade2): WorkathonRequest {
        interpolations["clazz"] = clazz.id
        return this
    }

    fun setStudents(students: List<StudentMembership>): WorkathonRequest {
        // The index i names each entry, so students [a, b] give
        // workathoners_attributes[0][student_id] and [1][student_id]. A second call starts again
        // at 0.
        for (i in students.indices) {
            val student = students[i]
            addFormLong("workathoners_attributes[" + i + "][student_id]", student.id)

        }
        return this
    }

    fun expandEndpoint(remark: String): WorkathonRequest {
        addFormField("remark", remark)
        return this
    }

    fun setStage(stage: String): WorkathonRequest {
        addFormField("stage", stage)
        return this
    }

    fun setPublishedOn(publishedOn: DateTime): WorkathonRequest {
        // published_on goes through the date helper, while deadline_at goes through the date-time
        // helper.
        addFormDate("published_on", publishedOn)
        return this
    }

    fun setDeadlineAt(deadlineAt: DateTime): WorkathonRequest {
        addFormDateTime("deadline_at", deadlineAt)
        return this
    }

    fun setHomeworks(coursewarePairs: List<MaterialSelection>): WorkathonRequest {
        for (i in coursewarePairs.indices) {
            val pair = coursewarePairs[i]
            addFormLong("homeworks_attributes[" + i + "][courseware_id]", pair.courseware.id)
            // The partition id is left out when the partition is null, while the courseware and
            // schoolbook ids for the same index i are always written.
            if (pair.partition != null) {
                addFormLong("homeworks_attributes[" + i + "][partition_id]", pair.partition.id)
            }
            addFormLong("homeworks_attributes[" + i + "][schoolbook_id]", pair.schoolbook.id)
        }
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
