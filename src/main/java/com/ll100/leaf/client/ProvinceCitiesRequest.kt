/*
 * Lists the cities of one province. prepare sets the templated endpoint, withProvince fills
 * {province} from the given object's id, and buildRequest sends a GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.City
import com.ll100.leaf.model.Course
import okhttp3.Request

class ProvinceCitiesRequest: ListApiRequest<City>(), AuthorizedRequest {
  fun prepare(): ProvinceCitiesRequest {
    this.endpoint = "/v2/provinces/{province}/cities"
    return this
  }

  fun withProvince(province: Course): ProvinceCitiesRequest {
    this.interpolations["province"] = province.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .get()
          .build()
  }

}
