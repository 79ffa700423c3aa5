/*
 * Posts a reference record for one homework paper and reads back a HomeworkPaperHolder. The
 * homework paper id fills the path placeholder, and the spent time travels as a query parameter
 * rather than in the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkPaperHolder
import okhttp3.Request

class HomeworkPaperReferenceRecordRequest : ApiRequest<HomeworkPaperHolder>(), AuthorizedRequest {

    fun buildMultipartBuilder(): HomeworkPaperReferenceRecordRequest {
        endpoint = "/v2/students/homework_papers/{homework_paper}/reference_record"
        return this
    }

    fun withHomeworkPaper(homeworkPaper: HomeworkPaper): HomeworkPaperReferenceRecordRequest {
        interpolations["homework_paper"] = homeworkPaper.id
        return this
    }

    /**
     * Spent time is an Int here, while AnswerSheetRequest sends spent_time as a Long.
     */
    fun withSpentTime(spentTime: Int): HomeworkPaperReferenceRecordRequest {
        addQueryInt("spent_time", spentTime)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
