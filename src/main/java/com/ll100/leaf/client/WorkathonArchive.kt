/*
 * Builds an authorized PATCH for one workathon and returns the raw response body as a String
 * instead of a parsed model.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Workathon

import okhttp3.Request
import okhttp3.Response

class WorkathonArchive : ApiRequest<String>(), AuthorizedRequest {
    fun buildMultipartBuilder(): WorkathonArchive {
        endpoint = "/v2/teachers/{clazz}/workathons/{workathon}"

        return this
    }

    override fun parseResponse(response: Response): String {
        return readBody(response)
    }

    fun withWorkathon(workathon: Workathon): WorkathonArchive {
        // Both placeholders come from the workathon itself, the class id through its clazz.
        interpolations["clazz"] = workathon.clazz.id
        interpolations["workathon"] = workathon.id

        return this
    }

    fun archive(): WorkathonArchive {
        // archived=true is added as a query parameter rather than a form field, so the PATCH body
        // carries none of it.
        addQueryBoolean("archived", true)

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .patch(buildRequestBody())
            .build()
    }


}
