/*
 * Builds the GET for editions: mutate sets the endpoint, setSubject fills it and sortByPositionAsc
 * adds the sort flag.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Edition
import com.ll100.leaf.model.Subject2
import okhttp3.Request

/**
 * Lists the editions of one subject.
 */
class EditionListRequest : ListApiRequest<Edition>(), AuthorizedRequest {
    fun mutate(): EditionListRequest {
        endpoint = "/v2/subjects/{subject}/editions"
        return this
    }

    fun sortByPositionAsc(asc: Boolean): EditionListRequest {
        addQueryBoolean("sort_by_position_asc", asc)
        return this
    }

    fun setSubject(subject: Subject2): EditionListRequest {
        // Keyed to the {subject} placeholder in the endpoint.
        interpolations["subject"] = subject.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
