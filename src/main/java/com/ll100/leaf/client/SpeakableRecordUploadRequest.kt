/*
 * Builds a multipart POST that uploads a student's spoken recording for a homework paper. The m4a
 * file goes in the audio part and spent time goes in as a form field. Each scored entry is
 * flattened into indexed form fields together with its word-level details.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.model.ScoreEntry
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request

class SpeakableRecordUploadRequest : ApiRequest<RecordingResult>(), AuthorizedRequest {
  fun buildMultipartBuilder(): SpeakableRecordUploadRequest {
    endpoint = "/v2/students/homework_papers/{homework_paper}/speakable_record"
    return this
  }

  fun setHomeworkPaper(homeworkPaper: HomeworkPaper): SpeakableRecordUploadRequest {
    interpolations["homework_paper"] = homeworkPaper.id
    return this
  }

  /**
   * The part name is audio and the filename is fixed, whatever the local file is called. The media
   * type is audio/m4a.
   */
  fun setAudioFile(m4aFile: File): SpeakableRecordUploadRequest {
    addFilePart("audio", Pair("tmp_repeat_text_entries.m4a", MultipartBody.create(MediaType.parse("audio/m4a"), m4aFile)))
    return this
  }

  fun setSpentTime(spentTime: Int): SpeakableRecordUploadRequest {
    addFormInt("spent_time", spentTime)
    return this
  }

  /**
   * The entry index comes from list position. Entry 0 with two details therefore sends
   * entries_attributes[0][details][][word] and entries_attributes[0][details][][score] twice each,
   * paired only by order. details must be non-null, or !! throws NullPointerException.
   */
  fun setSpeakableEntries(speakableEntries: List<ScoreEntry>): SpeakableRecordUploadRequest {
    for ((index, entry) in speakableEntries.withIndex()) {
      addFormField("entries_attributes[$index][origin_position]", entry.originPosition)
      addFormDouble("entries_attributes[$index][origin_time]", entry.originTime)
      addFormDouble("entries_attributes[$index][origin_duration]", entry.originDuration)
      addFormDouble("entries_attributes[$index][record_time]", entry.recordTime)
      addFormDouble("entries_attributes[$index][record_duration]", entry.recordDuration)
      addFormField("entries_attributes[$index][score]", entry.score)
      entry.details!!.forEach {
        addFormField("entries_attributes[$index][details][][word]", it.word)
        addFormDouble("entries_attributes[$index][details][][score]", it.doubleScore)
      }
    }
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
  }
}
