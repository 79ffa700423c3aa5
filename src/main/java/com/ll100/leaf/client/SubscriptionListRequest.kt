/*
 * Lists subscription orders with a GET. withoutPending adds without_status[]=pending to the query
 * so that pending orders are filtered out.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Order
import okhttp3.Request

class SubscriptionListRequest: ListApiRequest<Order>(), AuthorizedRequest {
  fun buildMultipartBuilder(): SubscriptionListRequest {
    endpoint = "/v2/members/subscriptions"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()
  }

  fun withoutPending(): SubscriptionListRequest {
    addQueryParam("without_status[]", "pending")
    return this
  }
}
