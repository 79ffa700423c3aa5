/*
 * Builds the GET that lists a class's homework. The class id goes in the path, and optional query
 * filters cover tags, schoolbook, textbook and recency.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TextbookCourseware
import okhttp3.Request

class HomeworkListRequest: ListApiRequest<TextbookCourseware>(), AuthorizedRequest {
  fun buildMultipartBuilder(): HomeworkListRequest {
    endpoint = "/v2/teachers/{clazz}/homeworks"
    return this
  }

  /**
   * A null list adds nothing. Each tag adds its own courseware[tag_list][] parameter, so ["a","b"]
   * sends that key twice.
   */
  fun setTagList(list: List<String>?): HomeworkListRequest {
    if (list != null) {
      for (tag in list) {
        addQueryParam("courseware[tag_list][]", tag)
      }
    }
    return this
  }

  fun setSchoolbook(schoolbook: Textbook): HomeworkListRequest {
    addQueryLong("schoolbooks_id", schoolbook.id)
    return this
  }

  fun setClazz(clazz: Grade2): HomeworkListRequest {
    interpolations["clazz"] = clazz.id
    return this

  }

  fun setLatest(latest: Boolean): HomeworkListRequest {
    addQueryBoolean("latest", latest)
    return this
  }

  /**
   * A null textbook leaves the courseware[textbook_id] filter off entirely.
   */
  fun setTextbook(textbook: Course2?): HomeworkListRequest {
    if (textbook != null) {
      addQueryLong("courseware[textbook_id]", textbook.id)
    }
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()
  }
}
