/*
 * Builds an authorized GET for a page of a student's workathon participations. limit, filter and
 * before_row_id are added as query parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.WorkathonParticipation

import okhttp3.Request

class WorkathonerList : ListApiRequest<WorkathonParticipation>(), AuthorizedRequest {
    fun buildMultipartBuilder(): WorkathonerList {
        endpoint = "/v2/students/workathoners"

        return this
    }

    fun withLimit(limit: Int): WorkathonerList {
        addQueryParam("limit", limit.toString())

        return this
    }

    fun expandEndpoint(filter: String?): WorkathonerList {
        addQueryParam("filter", filter)

        return this
    }

    /**
     * This setter returns Unit, so it must be a separate statement rather than part of a chain,
     * and a null id adds no parameter.
     */
    fun withBeforeRowId(beforeRowId: String?) {
        if (beforeRowId != null) {
            addQueryParam("before_row_id", beforeRowId)
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }
}
