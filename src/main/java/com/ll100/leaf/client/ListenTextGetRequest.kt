/*
 * Fetches one UnitElement from the listen_texts path, using the courseware's id as the listen_text
 * value.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitElement
import okhttp3.Request

class ListenTextGetRequest: ApiRequest<UnitElement>(), AuthorizedRequest {
  fun buildMultipartBuilder(): ListenTextGetRequest {
    endpoint = "/v2/listen_texts/{listen_text}"
    return this
  }

  fun setCourseware(courseware: Courseware2): ListenTextGetRequest {
    interpolations["listen_text"] = courseware.id
    return this
  }

  /**
   * No method is set on the builder, so OkHttp sends this as a GET.
   */
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .build()
  }
}
