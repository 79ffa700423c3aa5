/*
 * Posts a username to add a student to a class, built by chaining the setters after
 * buildMultipartBuilder sets the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.StudentMembership
import okhttp3.Request

class AddStudentRequest : ApiRequest<StudentMembership>(), AuthorizedRequest {
    fun buildMultipartBuilder(): AddStudentRequest {
        endpoint = "/v2/teachers/clazzes/{clazz}/students"
        return this
    }

    fun setClazz(clazz: Grade2): AddStudentRequest {
        // Keyed to the {clazz} placeholder in the endpoint.
        interpolations["clazz"] = clazz.id
        return this
    }

    fun setUsername(username: String): AddStudentRequest {
        addFormField("username", username)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
