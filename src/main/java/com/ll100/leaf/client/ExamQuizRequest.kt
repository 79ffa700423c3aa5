/*
 * Submits a student's answers for one exam as a multipart POST and expects the updated Exam back.
 * uploadAnswerInputs turns each QuestionAnswer into indexed form fields plus optional audio and
 * image file parts, and setExam fills the {exam} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.QuestionAnswer
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request

class ExamQuizRequest : ApiRequest<Exam>(), AuthorizedRequest {

    fun buildMultipartBuilder(): ExamQuizRequest {
        endpoint = ("/v2/students/exams/{exam}/quiz")
        return this
    }

    fun setExam(exam: Exam): ExamQuizRequest {
        interpolations["exam"] = exam.id
        return this
    }

    fun uploadAnswerInputs(answerInputs: List<QuestionAnswer>) {
        // The list position i becomes the index in every key, so all fields of one answer share
        // it; for example, the second answer writes answer_inputs[1][question_input_id].
        for (i in answerInputs.indices) {
            val answerInput = answerInputs[i]
            addFormField("answer_inputs[" + i + "][question_input_id]", answerInput.questionInputId.toString())
            addFormField("answer_inputs[" + i + "][answer_text]", answerInput.answerText.toString())
            // The match rate is sent only for answers that have an audio path, and the audio part
            // only if that file exists on disk; a missing file is skipped without error.
            if (answerInput.answerAudioUrl != null) {
                addFormField("answer_inputs[" + i + "][answer_match_rate]", answerInput.answerMatchRate.toString())
                val audio = File(answerInput.answerAudioUrl)
                if (audio.exists()) {
                    addFilePart("answer_inputs[" + i + "][answer_audio]", Pair("i_" + answerInput.questionInputId + ".m4a",
                        MultipartBody.create(MediaType.parse("audio/m4a"), audio)))
                }
            }
            if (!answerInput.attachments.isEmpty()) {
                // Every image reuses the key ending in [][file], so the attachments of one answer
                // build up a list, and files that are not found are skipped.
                for (answerInputAttachment in answerInput.attachments) {
                    val attachment = File(answerInputAttachment.fileUrl)
                    if (attachment.exists()) {
                        addFilePart("answer_inputs[" + i + "][attachments_attributes][][file]",
                            Pair("i_" + answerInput.questionInputId + ".jpg", MultipartBody.create(MediaType.parse("image/jpeg"), attachment)))
                    }
                }
            }
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
