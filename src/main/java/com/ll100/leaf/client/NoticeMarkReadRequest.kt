/*
 * Marks one notice as read with a PUT, with the notice id filling the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Notice
import okhttp3.Request
import okhttp3.Response

class NoticeMarkReadRequest : ApiRequest<String>(), AuthorizedRequest {
  fun buildMultipartBuilder(): NoticeMarkReadRequest {
    endpoint = "/v2/account/notices/{notice}/mark_as_read"
    return this
  }

  fun setNotice(notice: Notice): NoticeMarkReadRequest {
    interpolations["notice"] = notice.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .put(buildRequestBody())
      .build()

  }

  /**
   * Returns the raw response text instead of parsing it into a model, matching the String result
   * type.
   */
  override fun parseResponse(response: Response): String {
    return readBody(response)
  }
}
