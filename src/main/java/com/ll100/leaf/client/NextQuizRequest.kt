/*
 * POSTs to one exam's next_quiz path and expects an Exam back. This class adds no form fields, so
 * setExam's {exam} value is the only input it supplies.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import okhttp3.Request

class NextQuizRequest : ApiRequest<Exam>(), AuthorizedRequest {

    fun buildMultipartBuilder(): NextQuizRequest {
        endpoint = ("/v2/students/exams/{exam}/next_quiz")
        return this
    }

    fun setExam(exam: Exam): NextQuizRequest {
        interpolations.put("exam", exam.id)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
