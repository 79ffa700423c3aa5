/*
 * Fetches one subscription Order with a GET. The path uses the order's no field, not an id, as the
 * subscription value.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Order
import okhttp3.Request

class SubscriptionReadRequest : ApiRequest<Order>(), AuthorizedRequest {
  fun buildMultipartBuilder(): SubscriptionReadRequest {
    endpoint = "/v2/members/subscriptions/{subscription}"
    return this
  }

  fun setSubscription(subscription: Order): SubscriptionReadRequest {
    interpolations["subscription"] = subscription.no
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()
  }
}
