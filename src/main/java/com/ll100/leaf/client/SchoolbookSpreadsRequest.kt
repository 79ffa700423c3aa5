/*
 * Lists VideoResource items for one schoolbook with a GET, optionally narrowed by a position query
 * value.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.VideoResource
import okhttp3.Request

class SchoolbookSpreadsRequest : ListApiRequest<VideoResource>(), AuthorizedRequest {

    fun buildMultipartBuilder(): SchoolbookSpreadsRequest {
        endpoint = "/v2/schoolbooks/{schoolbook}/spreads"
        return this
    }

    fun withSchoolbook(schoolbook: Textbook): SchoolbookSpreadsRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    /**
     * The position is passed through as text, with no check on its format.
     */
    fun withPosition(position: String): SchoolbookSpreadsRequest {
        addQueryParam("position", position)
        return this
    }


    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
