/*
 * Lists the homework papers of one homework. prepare sets the templated endpoint, withHomework
 * fills the {homework} placeholder from the given object's id, and buildRequest sends a GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.HomeworkPaper
import okhttp3.Request

class HomeworkPapersRequest: ListApiRequest<HomeworkPaper>(), AuthorizedRequest {
  fun prepare(): HomeworkPapersRequest {
    this.endpoint = "/v2/students/homeworks/{homework}/homework_papers"
    return this
  }

  fun withHomework(homework: TextbookCourseware): HomeworkPapersRequest {
    this.interpolations["homework"] = homework.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .get()
          .build()
  }

}
