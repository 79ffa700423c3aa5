/*
 * Builds a GET for the answer sheet of one homework paper and decodes it as a PaperSubmission.
 * homeworkPaper fills the {homework_paper} placeholder; both setters must be called before
 * buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.PaperSubmission
import okhttp3.Request

class StudentAnswerSheetFetchRequest : ApiRequest<PaperSubmission>(), AuthorizedRequest {

    fun buildMultipartBuilder(): StudentAnswerSheetFetchRequest {
        endpoint = "/v2/students/homework_papers/{homework_paper}/answer_sheet"
        return this
    }

    fun homeworkPaper(homeworkPaper: HomeworkPaper): StudentAnswerSheetFetchRequest {
    interpolations["homework_paper"] = homeworkPaper.id
        return this
    }




    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.get()
        return requestBuilder.build()
    }

}
