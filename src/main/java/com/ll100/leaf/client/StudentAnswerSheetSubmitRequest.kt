/*
 * Builds a POST of a student's answers to one homework paper's answer sheet, the same path the
 * fetch request reads, and decodes the reply as a PaperSubmission. Answers become form fields and
 * file parts keyed by i_<questionInputId>, and spent time is a separate form field.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.QuestionAnswer
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request

class StudentAnswerSheetSubmitRequest : ApiRequest<PaperSubmission>(), AuthorizedRequest {

    fun buildMultipartBuilder(): StudentAnswerSheetSubmitRequest {
        endpoint = "/v2/students/homework_papers/{homework_paper}/answer_sheet"
        return this
    }

    fun homeworkPaper(homeworkPaper: HomeworkPaper): StudentAnswerSheetSubmitRequest {
    interpolations["homework_paper"] = homeworkPaper.id
        return this
    }

    /**
     * For questionInputId 7 this adds i_7[answer_text]. When an audio path is set, it also adds
     * i_7[answer_match_rate] and, only if the file exists on disk, i_7[answer_audio] named
     * i_7.m4a. Each existing attachment file is added under the attachments key as i_7.jpg, and
     * missing files are skipped silently.
     */
    fun addAnswerInputs(answerInputs: MutableList<QuestionAnswer>) {
        answerInputs.forEach { input ->
            addFormField("i_${input.questionInputId}[answer_text]", input.answerText)
            if (input.answerAudioUrl != null) {
                addFormDouble("i_${input.questionInputId}[answer_match_rate]", input.answerMatchRate?.toDouble())
                val file = File(input.answerAudioUrl)
                    if (file.exists()) {
                        addFilePart("i_${input.questionInputId}[answer_audio]", Pair("i_${input.questionInputId}.m4a", MultipartBody.create(MediaType.parse("audio/m4a"), file)))
                    }
            }

            if (!input.attachments.isEmpty()) {
                input.attachments.forEach{ attachment ->
                    val file = File(attachment.fileUrl)
                    if (file.exists()) {
                        addFilePart("i_${input.questionInputId}[attachments_attributes][][file]", Pair("i_${input.questionInputId}.jpg", MultipartBody.create(MediaType.parse("image/jpeg"), file)))

                    }
                }
            }
        }
    }

    fun setSpentTime(spentTime: Long): StudentAnswerSheetSubmitRequest {
        addFormLong("spent_time", spentTime)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val requestBuilder = buildRequestBuilder(baseUrl)
        requestBuilder.post(buildRequestBody())
        return requestBuilder.build()
    }

}
