/*
 * Builds the GET for the account's notice list. Each setter is optional and adds query parameters:
 * unread-only, the available filter, platform channels, a limit and a modal flag.
 */
package com.ll100.leaf.client

import com.ll100.leaf.common.AndroidVersionTags
import com.ll100.leaf.model.Notice
import okhttp3.Request

class NoticeListRequest : ListApiRequest<Notice>(), AuthorizedRequest {
  fun buildMultipartBuilder(): NoticeListRequest {
    endpoint = "/v2/account/notices"
    return this
  }

  fun setUnreadOnly(): NoticeListRequest {
    addQueryBoolean("unreaded", true)
    return this
  }

  fun setAvailableFilter(): NoticeListRequest {
    addQueryParam("filter", "available")
    return this
  }

  /**
   * Adds one channels[] parameter per entry of AndroidVersionTags.platformTags, in that order. An
   * empty tag list adds none.
   */
  fun setChannels(): NoticeListRequest {
    for (channel in AndroidVersionTags.platformTags) {
      addQueryParam("channels[]", channel)
    }
    return this
  }

  fun setLimit(limit: Int): NoticeListRequest {
    addQueryInt("limit", limit)
    return this
  }

  fun setModal(modal: Boolean): NoticeListRequest {
    addQueryBoolean("modal", modal)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .get()
      .build()

  }
}
