/*
 * Builds an authorized POST that asks for a redo exam based on one answer sheet, read as an Exam.
 * withAnswerSheet fills the {answer_sheet_id} placeholder. No form fields are added here, so the
 * body is whatever buildRequestBody gives with nothing added.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.PaperSubmission

import okhttp3.Request

class RedoExam : ApiRequest<Exam>(), AuthorizedRequest {
    fun buildMultipartBuilder(): RedoExam {
        endpoint = "/v2/students/answer_sheets/{answer_sheet_id}/redo_exams"

        return this
    }

    fun withAnswerSheet(answerSheet: PaperSubmission): RedoExam {
        interpolations["answer_sheet_id"] = answerSheet.id

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(buildRequestBody())
            .build()
    }
}
