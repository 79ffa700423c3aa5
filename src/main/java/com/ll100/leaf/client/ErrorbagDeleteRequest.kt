/*
 * Deletes error records for the given questions from one textbook's error bag with an HTTP DELETE,
 * and returns the raw response body as a String through parseBody.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook
import okhttp3.Request
import okhttp3.Response

class ErrorbagDeleteRequest : ApiRequest<String>(), AuthorizedRequest {
    override fun parseResponse(response: Response): String {
        return parseBody(response)
    }

    fun buildMultipartBuilder(): ErrorbagDeleteRequest {
        endpoint = ("/v2/errorbag{/schoolbook}/records")
        return this
    }

    fun setSchoolbook(schoolbook: Textbook): ErrorbagDeleteRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    fun setQuestionIds(questionIds: List<Long>): ErrorbagDeleteRequest {
        // All ids go into one comma-joined query value, so [12, 40] becomes question_ids with the
        // value 12,40.
        addQueryParam("question_ids", questionIds.joinToString(","))
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).delete().build()
    }

    protected fun parseBody(response: Response): String {
        return readBody(response)
    }
}
