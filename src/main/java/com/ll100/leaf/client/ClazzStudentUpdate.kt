/*
 * Builds an authorized PATCH that renames one student in a teacher's class, read back as a
 * StudentMembership. withClazz and withStudent put the ids into the {clazz} and {student}
 * placeholders. expandEndpoint adds the new name as the name form field, and buildRequest sends
 * the fields as the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.StudentMembership

import okhttp3.Request

class ClazzStudentUpdate : ApiRequest<StudentMembership>(), AuthorizedRequest {
    fun buildMultipartBuilder(): ClazzStudentUpdate {
        endpoint = "/v2/teachers/clazzes/{clazz}/students/{student}"

        return this
    }

    fun withStudent(student: StudentMembership): ClazzStudentUpdate {
        interpolations["student"] = student.id

        return this
    }

    fun withClazz(clazz: Grade2): ClazzStudentUpdate {
        interpolations["clazz"] = clazz.id

        return this
    }

    fun expandEndpoint(studentName: String): ClazzStudentUpdate {
        addFormField("name", studentName)

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .patch(buildRequestBody())
            .build()
    }


}
