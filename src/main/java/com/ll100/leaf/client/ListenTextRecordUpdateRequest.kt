/*
 * Builds a PATCH that reports listening progress on a homework paper. The paper id goes in the
 * path. Played time, the finished flag and spent time are sent as form fields.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.PlaybackRecord
import okhttp3.Request

class ListenTextRecordUpdateRequest : ApiRequest<PlaybackRecord>(), AuthorizedRequest {
  fun buildMultipartBuilder(): ListenTextRecordUpdateRequest {
    endpoint = "/v2/students/homework_papers/{homework_paper}/listen_text_record"
    return this
  }

  fun setHomeworkPaper(homeworkPaper: HomeworkPaper): ListenTextRecordUpdateRequest {
    interpolations["homework_paper"] = homeworkPaper.id
    return this
  }

  fun setPlayedTime(playedTime: Double?): ListenTextRecordUpdateRequest {
    addFormDouble("played_time", playedTime)
    return this
  }

  fun setFinished(finished: Boolean): ListenTextRecordUpdateRequest {
    // Sent as the text true or false.
    addFormField("finished", finished.toString())
    return this
  }

  fun setSpentTime(spentTime: Int): ListenTextRecordUpdateRequest {
    addFormInt("spent_time", spentTime)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .patch(buildRequestBody())
      .build()
  }
}
