/*
 * Builds an authorized POST that asks for a strengthening exam from one answer sheet, read as an
 * Exam. It matches RedoExam except for the last path segment, and withAnswerSheet fills the
 * {answer_sheet_id} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.PaperSubmission

import okhttp3.Request

class StrengthenExam : ApiRequest<Exam>(), AuthorizedRequest {
    fun buildMultipartBuilder(): StrengthenExam {
        endpoint = "/v2/students/answer_sheets/{answer_sheet_id}/strengthen_exams"

        return this
    }

    fun withAnswerSheet(answerSheet: PaperSubmission): StrengthenExam {
        interpolations["answer_sheet_id"] = answerSheet.id

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(buildRequestBody())
            .build()
    }
}
