/*
 * Lists membership products for the android channel. setPath sets the endpoint and
 * buildMultipartBuilder adds the channel query, so call both before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Product
import okhttp3.Request

class MembershipListRequest : ListApiRequest<Product>(), AuthorizedRequest {
  fun setPath(l: Long?): MembershipListRequest {
    endpoint = "/v2/members/memberships"
    return this
  }

  fun buildMultipartBuilder(): MembershipListRequest {
    addQueryParam("channel", "android")
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()
  }
}
