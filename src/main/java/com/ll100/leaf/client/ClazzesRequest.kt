package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import okhttp3.Request

/**
 * Lists classes; the endpoint has no placeholders, so no interpolation is needed.
 */
class ClazzesRequest: ListApiRequest<Clazz>(), AuthorizedRequest {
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
