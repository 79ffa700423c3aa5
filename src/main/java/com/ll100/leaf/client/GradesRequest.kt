/*
 * Builds a GET to /v2/grades with no parameters; through ListApiRequest the reply decodes into an
 * ArrayList of Grade.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade
import okhttp3.Request

class GradesRequest : ListApiRequest<Grade>(), AuthorizedRequest {

    fun buildMultipartBuilder(): GradesRequest {
        endpoint = "/v2/grades"
        return this
    }




    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.get()
        return requestBuilder.build()
    }

}
