/*
 * Posts a new notice to one class as a URL-encoded form. prepare sets the endpoint, withClazz
 * fills {clazz}, and the setters add the expired_at, title and content fields in the order they
 * are called.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Notice
import okhttp3.Request
import org.joda.time.DateTime

class NoticeCreateRequest: ApiRequest<Notice>(), AuthorizedRequest {
  fun prepare(): NoticeCreateRequest {
    this.endpoint = "/v2/teachers/clazzes/{clazz}/notices"
    return this
  }

  fun setExpiredAt(expiredAt: DateTime): NoticeCreateRequest {
    // Formatted as a full ISO date-time with milliseconds and zone offset, through
    // ISODateTimeFormat.dateTime().
    this.addFormDateTime(name = "expired_at", dateTime = expiredAt)
    return this
  }

  fun setTitle(title: String): NoticeCreateRequest {
    this.addFormField(name = "title", value = title)
    return this
  }

  fun setContent(content: String): NoticeCreateRequest {
    this.addFormField(name = "content", value = content)
    return this
  }

  fun withClazz(clazz: Grade2): NoticeCreateRequest {
    this.interpolations["clazz"] = clazz.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .post(buildRequestBody())
          .build()
  }

}
