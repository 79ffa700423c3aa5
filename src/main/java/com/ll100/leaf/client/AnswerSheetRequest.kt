/*
 * Submits a student's answers for one test paper as a POST and expects a PaperSubmission back. The
 * test paper id fills the path placeholder, and schoolbook and spent time go in the query.
 * addAnswerInputs adds form fields and file parts for each answer. Unlike the other setters it
 * returns nothing, so it cannot sit inside a call chain.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.Textbook
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request

class AnswerSheetRequest : ApiRequest<PaperSubmission>(), AuthorizedRequest {

    fun buildMultipartBuilder(): AnswerSheetRequest {
        endpoint = "/v2/students/test_papers/{test_paper}/answer_sheet"
        return this
    }

    fun withCourseware(courseware: Courseware2): AnswerSheetRequest {
        interpolations["test_paper"] = courseware.id
        return this
    }

    /**
     * A null schoolbook leaves schoolbook_id out of the query.
     */
    fun withSchoolbook(schoolbook: Textbook?): AnswerSheetRequest {
        if (schoolbook != null)
            addQueryLong("schoolbook_id", schoolbook.id)
        return this
    }

    fun withSpentTime(spentTime: Long): AnswerSheetRequest {
        addQueryLong("spent_time", spentTime)
        return this
    }

    fun addAnswerInputs(answerInputs: List<QuestionAnswer>) {
        for (answerInput in answerInputs) {
            // Field names are keyed by question input id, so id 7 gives i_7[answer_text],
            // i_7[answer_match_rate] and i_7[answer_audio].
            addFormField("i_${answerInput.questionInputId}[answer_text]", answerInput.answerText)
            if (answerInput.answerAudioUrl != null) {
                addFormDouble("i_${answerInput.questionInputId}[answer_match_rate]", answerInput.answerMatchRate?.toDouble())
                // The audio URL is read as a local file path. If no file is there, the audio part
                // is skipped but the match rate is still sent.
                val file = File(answerInput.answerAudioUrl)
                if (file.exists()) {
                    addFilePart("i_${answerInput.questionInputId}[answer_audio]", Pair("i_${answerInput.questionInputId}.m4a", MultipartBody.create(MediaType.parse("audio/m4a"), file)))
                }
            }
            if (answerInput.attachments.isNotEmpty()) {
                for (attachment in answerInput.attachments) {
                    val file = File(attachment.fileUrl)
                    if (file.exists()) {
                        // Every attachment of one answer uses the same field name ending in [] and
                        // the same file name i_<id>.jpg.
                        addFilePart("i_${answerInput.questionInputId}[attachments_attributes][][file]", Pair("i_${answerInput.questionInputId}.jpg", MultipartBody.create(MediaType.parse("image/jpeg"), file)))
                    }
                }
            }
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
