/*
 * Loads the MediaContent for a reference whose id is taken from a Courseware2.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaContent
import okhttp3.Request

class ReferenceRequest : ApiRequest<MediaContent>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ReferenceRequest {
        endpoint = "/v2/references/{reference}"
        return this
    }

    fun withCourseware(courseware: Courseware2): ReferenceRequest {
        interpolations["reference"] = courseware.id
        return this
    }

    /**
     * No HTTP method is chosen here, unlike the .get() calls in other requests, so the request
     * uses whatever method the builder from buildRequestBuilder carries.
     */
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).build()
    }
}
