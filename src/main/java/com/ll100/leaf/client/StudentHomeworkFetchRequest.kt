/*
 * Builds a GET for one homework at /v2/students/homeworks/{homework}, with homework supplying the
 * id, and decodes the reply as a TextbookCourseware.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TextbookCourseware
import okhttp3.Request

class StudentHomeworkFetchRequest : ApiRequest<TextbookCourseware>(), AuthorizedRequest {

    fun buildMultipartBuilder(): StudentHomeworkFetchRequest {
        endpoint = "/v2/students/homeworks/{homework}"
        return this
    }

    fun homework(homework: TextbookCourseware): StudentHomeworkFetchRequest {
    interpolations["homework"] = homework.id
        return this
    }




    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.get()
        return requestBuilder.build()
    }

}
