/*
 * Lists the notices of one class. prepare sets the templated endpoint, withClazz fills {clazz}
 * from the given id, and buildRequest sends a GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Notice
import okhttp3.Request

class ClazzNoticesRequest: ListApiRequest<Notice>(), AuthorizedRequest {
  fun prepare(): ClazzNoticesRequest {
    this.endpoint = "/v2/clazzes/{clazz}/notices"
    return this
  }

  fun withClazz(clazz: Grade2): ClazzNoticesRequest {
    this.interpolations["clazz"] = clazz.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .get()
          .build()
  }

}
