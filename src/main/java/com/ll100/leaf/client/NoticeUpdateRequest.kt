/*
 * Updates one notice of one class with a PUT that carries the title, content and expiry as form
 * fields. The path holds two placeholders, {clazz} and {notice}, which setClazz and setNotice
 * fill; the form setters can be chained in any order.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Notice
import okhttp3.Request
import org.joda.time.DateTime

class NoticeUpdateRequest : ApiRequest<Notice>(), AuthorizedRequest {

    fun buildMultipartBuilder(): NoticeUpdateRequest {
        endpoint = ("/v2/teachers/clazzes/{clazz}/notices/{notice}")
        return this
    }

    fun setExpired(expiredAt: DateTime): NoticeUpdateRequest {
        addFormDateTime("expired_at", expiredAt)
        return this
    }

    /**
     * expandEndpoint sets the title form field, not any part of the path.
     */
    fun expandEndpoint(title: String): NoticeUpdateRequest {
        addFormField("title", title)

        return this
    }

    fun setContent(content: String): NoticeUpdateRequest {
        addFormField("content", content)
        return this
    }

    fun setClazz(clazz: Grade2): NoticeUpdateRequest {
        interpolations["clazz"] = clazz.id
        return this
    }

    fun setNotice(notice: Notice): NoticeUpdateRequest {
        interpolations["notice"] = notice.id
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).put(buildRequestBody()).build()
    }
}
