/*
 * Creates a subscription order for a membership product with a POST. The product is identified by
 * its syscode in the product_syscode form field.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Order
import com.ll100.leaf.model.Product
import okhttp3.Request

class SubscriptionCreateRequest: ApiRequest<Order>(), AuthorizedRequest {
  fun buildMultipartBuilder(): SubscriptionCreateRequest {
    endpoint = "/v2/members/subscriptions"
    return this
  }

  fun setMembership(membership: Product): SubscriptionCreateRequest {
    addFormField("product_syscode", membership.syscode)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
  }
}
