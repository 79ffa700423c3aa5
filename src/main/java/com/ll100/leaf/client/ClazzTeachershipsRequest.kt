/*
 * Lists the teacherships of one class. prepare sets the templated endpoint, withClazz fills the
 * {clazz} placeholder with the given id, and buildRequest sends a GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Teachership
import okhttp3.Request

class ClazzTeachershipsRequest: ListApiRequest<Teachership>(), AuthorizedRequest {
  fun prepare(): ClazzTeachershipsRequest {
    this.endpoint = "/v2/clazzes/{clazz}/teacherships"
    return this
  }

  fun withClazz(clazz: Grade2): ClazzTeachershipsRequest {
    this.interpolations["clazz"] = clazz.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .get()
          .build()
  }

}
