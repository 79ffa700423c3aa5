/*
 * Lists all subjects with a GET; it does not implement AuthorizedRequest, unlike the other
 * requests here.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Subject2
import okhttp3.Request

class SubjectsRequest : ListApiRequest<Subject2>() {
    fun buildMultipartBuilder(): SubjectsRequest {
        endpoint = "/v2/subjects"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
