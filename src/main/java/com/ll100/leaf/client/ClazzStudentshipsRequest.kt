/*
 * Lists the ClassEnrollment records of one class with a GET. withClazz supplies the class id that
 * fills the {clazz} placeholder in the path set by buildMultipartBuilder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Grade2
import okhttp3.Request

class ClazzStudentshipsRequest : ListApiRequest<ClassEnrollment>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ClazzStudentshipsRequest {
        endpoint = "/v2/clazzes/{clazz}/studentships"
        return this
    }

    fun withClazz(clazz: Grade2): ClazzStudentshipsRequest {
        interpolations["clazz"] = clazz.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
