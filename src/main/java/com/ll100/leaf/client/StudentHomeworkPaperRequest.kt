/*
 * Obtains a student's HomeworkPaper for a homework by POSTing to its paper path. No form fields
 * are added here, so the body is whatever buildRequestBody yields with nothing set.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.TextbookCourseware
import okhttp3.Request

class StudentHomeworkPaperRequest : ApiRequest<HomeworkPaper>(), AuthorizedRequest {
  fun buildMultipartBuilder(): StudentHomeworkPaperRequest {
    endpoint = "/v2/students/homeworks/{homework}/paper"
    return this
  }

  fun setHomework(homework: TextbookCourseware): StudentHomeworkPaperRequest {
    interpolations["homework"] = homework.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
  }
}
