/*
 * Lists classes with a plain GET on a fixed endpoint; prepare must run before buildRequest because
 * only it sets the endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade2
import okhttp3.Request

class ClazzesRequest: ListApiRequest<Grade2>(), AuthorizedRequest {
  fun prepare(): ClazzesRequest {
    this.endpoint = "/v2/clazzes"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .get()
          .build()
  }

}
