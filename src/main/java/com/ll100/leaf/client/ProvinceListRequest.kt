/*
 * Lists provinces with a GET on a fixed path and parses the reply as a list of Course. No
 * parameters are added.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Course
import okhttp3.Request

class ProvinceListRequest : ListApiRequest<Course>(), AuthorizedRequest {
  fun buildMultipartBuilder(): ProvinceListRequest {
    endpoint = "/v2/provinces"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()
  }
}
