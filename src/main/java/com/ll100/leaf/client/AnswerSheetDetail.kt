/*
 * Builds an authorized GET for a single student answer sheet, read as a PaperSubmission.
 * withSchoolbook and withAnswerSheet put the ids into the {schoolbook} and {answerSheet}
 * placeholders. Each writes its own map key, so the two calls can come in either order before
 * buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Textbook

import okhttp3.Request

class AnswerSheetDetail : ApiRequest<PaperSubmission>(), AuthorizedRequest {
    fun buildMultipartBuilder(): AnswerSheetDetail {
        endpoint = "/v2/students/schoolbooks/{schoolbook}/answer_sheets/{answerSheet}"

        return this
    }

    fun withAnswerSheet(answerSheet: PaperSubmission): AnswerSheetDetail {
        interpolations["answerSheet"] = answerSheet.id

        return this
    }

    fun withSchoolbook(schoolbook: Textbook): AnswerSheetDetail {
        interpolations["schoolbook"] = schoolbook.id

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }
}
