/*
 * Lists the knowledge points of a schoolbook with a GET; the schoolbook is given as a raw id
 * rather than as a model.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Knowledge
import okhttp3.Request

class KnowledgeListRequest : ListApiRequest<Knowledge>(), AuthorizedRequest {
    fun prepare(): KnowledgeListRequest {
        endpoint = "/v2/schoolbooks/{schoolbook}/knowledges"
        return this
    }

    fun setSchoolbookId(schoolbookId: Long): KnowledgeListRequest {
        interpolations["schoolbook"] = schoolbookId
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
