/*
 * Builds an authorized GET listing the teacher's teacherships as Teachership items.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Teachership

import okhttp3.Request

class TeachershipList : ListApiRequest<Teachership>(), AuthorizedRequest {
    /**
     * Unlike most builders here this returns Unit, so it cannot start a call chain.
     */
    fun buildMultipartBuilder() {
        endpoint = "/v2/teachers/teacherships"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }
}
