/*
 * Fetches a UnitTextItem for a speech text whose id is taken from a Courseware2. buildRequest
 * picks no HTTP method, so the builder's own method applies.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitTextItem
import okhttp3.Request

class SpeechTextRequest : ApiRequest<UnitTextItem>(), AuthorizedRequest {

    fun buildMultipartBuilder(): SpeechTextRequest {
        endpoint = "/v2/speech_texts/{speech_text}"
        return this
    }

    fun withCourseware(courseware: Courseware2): SpeechTextRequest {
        interpolations["speech_text"] = courseware.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).build()
    }
}
