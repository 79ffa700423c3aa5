/*
 * Lists the participations of one workathon. prepare sets the templated endpoint, withWorkathon
 * fills the {workathon} placeholder from the given object's id, and buildRequest sends a GET.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonParticipation
import okhttp3.Request

class WorkathonersRequest: ListApiRequest<WorkathonParticipation>(), AuthorizedRequest {
  fun prepare(): WorkathonersRequest {
    this.endpoint = "/v2/students/workathons/{workathon}/workathoners"
    return this
  }

  fun withWorkathon(workathon: Workathon): WorkathonersRequest {
    this.interpolations["workathon"] = workathon.id
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
          .get()
          .build()
  }

}
