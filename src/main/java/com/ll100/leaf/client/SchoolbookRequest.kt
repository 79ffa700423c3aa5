/*
 * Fetches one Textbook by a raw id with a GET. withSchoolbookId takes a plain Long, so no model
 * object is needed to fill the {schoolbook} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook
import okhttp3.Request

class SchoolbookRequest : ApiRequest<Textbook>(), AuthorizedRequest {

    fun buildMultipartBuilder(): SchoolbookRequest {
        endpoint = "/v2/schoolbooks/{schoolbook}"
        return this
    }

    fun withSchoolbookId(schoolbookId: Long): SchoolbookRequest {
        interpolations["schoolbook"] = schoolbookId
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
