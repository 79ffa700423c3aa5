/*
 * Fetches the speaking-record result of a homework paper, with the paper id filling the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.RecordingResult
import okhttp3.Request

class SpeakableRecordGetRequest : ApiRequest<RecordingResult>(), AuthorizedRequest {
  fun buildMultipartBuilder(): SpeakableRecordGetRequest {
    endpoint = "/v2/students/homework_papers/{homework_paper}/speakable_record"
    return this
  }

  fun setHomeworkPaper(homeworkPaper: HomeworkPaper): SpeakableRecordGetRequest {
    interpolations["homework_paper"] = homeworkPaper.id
    return this
  }

  /**
   * With no method set, OkHttp issues a GET. That sets it apart from the upload request on the
   * same path.
   */
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .build()
  }
}
