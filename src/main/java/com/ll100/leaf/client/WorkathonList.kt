/*
 * Builds an authorized GET for a page of a teacher's workathons. limit, filter and before_row_id
 * are added as query parameters, and every setter returns this for chaining.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Workathon

import okhttp3.Request

class WorkathonList : ListApiRequest<Workathon>(), AuthorizedRequest {
    fun buildMultipartBuilder(): WorkathonList {
        endpoint = "/v2/teachers/workathons"

        return this
    }

    fun withLimit(limit: Int?): WorkathonList {
        addQueryParam("limit", limit.toString())

        return this
    }

    fun expandEndpoint(filter: String?): WorkathonList {
        addQueryParam("filter", filter)

        return this
    }

    fun withBeforeRowId(beforeRowId: String?): WorkathonList {
        // Only this parameter is skipped when null; filter is passed to addQueryParam as given,
        // null included.
        if (beforeRowId != null) {
            addQueryParam("before_row_id", beforeRowId)
        }

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }
}
