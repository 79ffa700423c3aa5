/*
 * Fetches the UnitTextContent of a repeat text whose id comes from a Courseware2. Like
 * ReferenceRequest, it sets no HTTP method in buildRequest, so the builder's own method applies.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitTextContent
import okhttp3.Request

class RepeatTextRequest : ApiRequest<UnitTextContent>(), AuthorizedRequest {

    fun buildMultipartBuilder(): RepeatTextRequest {
        endpoint = "/v2/repeat_texts/{repeat_text}"
        return this
    }

    fun withCourseware(courseware: Courseware2): RepeatTextRequest {
        interpolations["repeat_text"] = courseware.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).build()
    }
}
