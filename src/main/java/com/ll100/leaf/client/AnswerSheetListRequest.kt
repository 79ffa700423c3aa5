/*
 * Lists the submitted answer sheets of one homework with a GET; buildMultipartBuilder sets the
 * endpoint, and withHomework's id is keyed to its {homework} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.TextbookCourseware
import okhttp3.Request

class AnswerSheetListRequest : ListApiRequest<PaperSubmission>(), AuthorizedRequest {
    fun buildMultipartBuilder(): AnswerSheetListRequest {
        endpoint = "/v2/teachers/homeworks/{homework}/answer_sheets"
        return this
    }

    fun withHomework(homework: TextbookCourseware): AnswerSheetListRequest {
        interpolations["homework"] = homework.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
