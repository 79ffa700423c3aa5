/*
 * Builds an authorized GET listing answer sheets within one schoolbook, parsed as a list of
 * PaperSubmission. withSchoolbook fills the path placeholder. The other with-methods each add one
 * query parameter: the paper id, the textbook id and the latest flag. Each returns this, so after
 * buildMultipartBuilder the calls can chain in any order before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Textbook

import okhttp3.Request

class AnswerSheetList : ListApiRequest<PaperSubmission>(), AuthorizedRequest {
    fun buildMultipartBuilder(): AnswerSheetList {
        endpoint = "/v2/students/schoolbooks/{schoolbook}/answer_sheets"

        return this
    }

    fun withSchoolbook(schoolbook: Textbook): AnswerSheetList {
        interpolations["schoolbook"] = schoolbook.id

        return this
    }

    fun withTestPaper(testPaper: Paper): AnswerSheetList {
        addQueryLong("test_paper[id]", testPaper.id)

        return this
    }

    fun withTextbook(textbook: Course2): AnswerSheetList {
        // The Course2 id is sent under the test_paper[textbook_id] key.
        addQueryLong("test_paper[textbook_id]", textbook.id)

        return this
    }

    fun withLatest(latest: Boolean): AnswerSheetList {
        addQueryBoolean("latest", latest)

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }
}
