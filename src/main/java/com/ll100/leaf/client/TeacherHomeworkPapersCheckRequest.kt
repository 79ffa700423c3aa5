/*
 * Builds a POST to a homework's homework_papers/check path, with homework filling the {homework}
 * placeholder. Through ListApiRequest, the reply decodes as an ArrayList of HomeworkPaper.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.TextbookCourseware
import okhttp3.Request

class TeacherHomeworkPapersCheckRequest : ListApiRequest<HomeworkPaper>(), AuthorizedRequest {

    fun buildMultipartBuilder(): TeacherHomeworkPapersCheckRequest {
        endpoint = "/v2/teachers/homeworks/{homework}/homework_papers/check"
        return this
    }

    fun homework(homework: TextbookCourseware): TeacherHomeworkPapersCheckRequest {
    interpolations["homework"] = homework.id
        return this
    }




    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.post(buildRequestBody())
        return requestBuilder.build()
    }

}
