/*
 * Shows one subscription Order with a GET on the same path as the read request, using the order's
 * no field as the subscription value.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Order
import okhttp3.Request

class SubscriptionShowRequest: ApiRequest<Order>(), AuthorizedRequest {
  fun buildMultipartBuilder(): SubscriptionShowRequest {
    endpoint = "/v2/members/subscriptions/{subscription}"
    return this
  }

  fun setSubscription (subscription: Order): SubscriptionShowRequest {
    interpolations["subscription"] = subscription.no
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()
  }
}
