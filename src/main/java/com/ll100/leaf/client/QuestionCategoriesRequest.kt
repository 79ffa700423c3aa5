/*
 * Lists the question categories of one textbook by GET. setSchoolbook fills the {schoolbook}
 * placeholder in the path set by buildMultipartBuilder, and parsing of the list is left to
 * ListApiRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class QuestionCategoriesRequest : ListApiRequest<QuestionCategory>(), AuthorizedRequest {

    fun buildMultipartBuilder(): QuestionCategoriesRequest {
        endpoint = ("/v2/schoolbooks/{schoolbook}/question_categories")
        return this
    }

    fun setSchoolbook(schoolbook: Textbook): QuestionCategoriesRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
