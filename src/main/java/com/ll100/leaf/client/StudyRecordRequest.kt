/*
 * Posts a read-aloud recording of a courseware as a multipart form: the combined audio file, the
 * time spent, and one group of fields for each scored entry.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.model.ScoreEntry
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request

class StudyRecordRequest : ApiRequest<RecordingResult>(), AuthorizedRequest {
  fun prepare(): StudyRecordRequest {
    endpoint = "/v2/students/coursewares/{courseware}/speakable_record"
    return this
  }

  fun withCourseware(courseware: Courseware2): StudyRecordRequest {
    interpolations["courseware"] = courseware.id
    return this
  }

  fun withRecordFile(m4aFile: File): StudyRecordRequest {
    // The part is named audio and has a fixed file name, whatever m4aFile is called.
    addFilePart("audio", Pair("tmp_repeat_text_entries.m4a", MultipartBody.create(MediaType.parse("audio/m4a"), m4aFile)))
    return this
  }

  fun withSpentTime(spentTime: Int): StudyRecordRequest {
    addFormInt("spent_time", spentTime)
    return this
  }

  fun withEntries(entries: List<ScoreEntry>): StudyRecordRequest {
    // Each entry's fields use its position in the list as the index, so entry 0 yields
    // entries_attributes[0][origin_time] and so on.
    for ((index, entry) in entries.withIndex()) {
      addFormField("entries_attributes[$index][origin_position]", entry.originPosition)
      addFormDouble("entries_attributes[$index][origin_time]", entry.originTime)
      addFormDouble("entries_attributes[$index][origin_duration]", entry.originDuration)
      addFormDouble("entries_attributes[$index][record_time]", entry.recordTime)
      addFormDouble("entries_attributes[$index][record_duration]", entry.recordDuration)
      addFormField("entries_attributes[$index][score]", entry.score)
      // details must be set on every entry; a null throws here.
      entry.details!!.forEach {
        // The empty [] carries no index, so each word and score pair is matched only by the order
        // in which the fields are added.
        addFormField("entries_attributes[$index][details][][word]", it.word)
        addFormDouble("entries_attributes[$index][details][][score]", it.doubleScore)
      }
    }
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }
}
