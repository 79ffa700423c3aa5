/*
 * Fetches a single Notice with a GET. setNoticeId supplies the raw id for the notice_id
 * placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Notice
import okhttp3.Request

class NoticeGetRequest: ApiRequest<Notice>(), AuthorizedRequest {
  fun buildMultipartBuilder(): NoticeGetRequest {
    endpoint = "/v2/account/notices/{notice_id}"
    return this
  }

  fun setNoticeId(noticeId: Long): NoticeGetRequest {
    interpolations["notice_id"] = noticeId
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()
  }
}
