/*
 * Asks the server to reset one student's password in a class and returns the resulting Credential.
 * The class id and the student membership id both fill path placeholders. The POST body comes from
 * buildRequestBody, and this class adds no fields to it.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Credential
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.StudentMembership
import okhttp3.Request

class ClazzStudentResetPasswordRequest : ApiRequest<Credential>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ClazzStudentResetPasswordRequest {
        endpoint = "/v2/teachers/clazzes/{clazz}/students/{student}/reset_password"
        return this
    }

    fun withClazz(clazz: Grade2): ClazzStudentResetPasswordRequest {
        interpolations["clazz"] = clazz.id
        return this
    }

    fun withStudent(student: StudentMembership): ClazzStudentResetPasswordRequest {
        interpolations["student"] = student.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
