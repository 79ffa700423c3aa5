/*
 * Builds a PATCH to a homework's allow_display_correct path, with homework filling the {homework}
 * placeholder. No fields are added in this class, and the reply decodes as a TextbookCourseware.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TextbookCourseware
import okhttp3.Request

class TeacherHomeworkAllowDisplayCorrectRequest : ApiRequest<TextbookCourseware>(), AuthorizedRequest {

    fun buildMultipartBuilder(): TeacherHomeworkAllowDisplayCorrectRequest {
        endpoint = "/v2/teachers/homeworks/{homework}/allow_display_correct"
        return this
    }

    fun homework(homework: TextbookCourseware): TeacherHomeworkAllowDisplayCorrectRequest {
    interpolations["homework"] = homework.id
        return this
    }




    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.patch(buildRequestBody())
        return requestBuilder.build()
    }

}
