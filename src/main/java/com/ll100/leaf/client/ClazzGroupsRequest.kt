/*
 * Lists the groups of one class. prepare sets the templated endpoint, withClazz fills {clazz} from
 * the given id, and buildRequest issues a GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Grade2
import okhttp3.Request

class ClazzGroupsRequest: ListApiRequest<Clazz>(), AuthorizedRequest {
  fun prepare(): ClazzGroupsRequest {
    this.endpoint = "/v2/teachers/clazzes/{clazz}/groups"
    return this
  }

  fun withClazz(clazz: Grade2): ClazzGroupsRequest {
    this.interpolations["clazz"] = clazz.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .get()
          .build()
  }

}
