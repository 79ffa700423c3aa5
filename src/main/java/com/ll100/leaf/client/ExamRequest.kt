/*
 * Fetches a single exam by GET. setExam fills the {exam} placeholder in the path set by
 * buildMultipartBuilder, and the reply is parsed as an Exam.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import okhttp3.Request

class ExamRequest : ApiRequest<Exam>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ExamRequest {
        endpoint = ("/v2/students/exams/{exam}")
        return this
    }

    fun setExam(exam: Exam): ExamRequest {
        interpolations.put("exam", exam.id)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
