/*
 * Turns a page of recorded spoken answers into saved question answers. evaluateQuestions runs each
 * question's recording, in page order, through one of three paths: streaming Chinese recognition,
 * English speech recognition, or choice scoring against the correct answers. Each path yields one
 * ResponseRecord per question. convertRecordings then builds, per question, a pending
 * QuestionAnswer that carries that score or text plus an FFmpeg-converted .m4a copy of the
 * recording, and passes it to presenter.recordInput. startEvaluation chains both stages off the
 * main thread and, on failure, switches the panel into a retry state that the button wiring in
 * applyTheme reacts to.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.common.AudioStore
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionInput
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.ui.common.other.CompatibilityChecker
import com.ll100.leaf.vendor.RecordingSession
import com.ll100.leaf.vendor.SkEgnError
import com.ll100.leaf.vendor.SpeechEvaluator
import com.ll100.leaf.vendor.WordDetail
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.math.BigDecimal
import java.util.LinkedList
import org.json.JSONObject

/**
 * recordFiles maps a question id to the path of its raw recording; recordingDir is where the
 * converted .m4a copies are created.
 */
class SpeakableQuestionEvaluator(
    private val recordFiles: Map<Long, String>,
    private val page: QuestionPage,
    val presenter: TestableState,
    private val recordingDir: File,
    val controller: TestableController
): TestablePanelController() {
    override fun applyTheme(controller: TestableController) {
        super.applyTheme(controller)

        // After the redo confirmation dialog emits, temp files are cleared and the completion view
        // is shown.
        panel.setClickAction(panel.evaluatorLeftButton) {
            controller.containerActivity
                .confirmDialog("是否重做该大题？", " 放弃后将不保存", "确定", "取消")
                .map { inputIdx -> inputIdx == 0 }
                .doOnNext {
                    controller.clearTempFiles()
                    controller.showCompletion()
                }
                .subscribe()
                .addTo(disposables)
        }

        // The retry action only fires after startEvaluation's error path has tagged the control
        // button as retry and re-enabled it.
        panel
            .actionButtonTap(QuestionSpeakablePanel.ControlType.retry)
            .subscribe(
                {
                    startEvaluation(controller)
                },
                {

                }
            ).addTo(disposables)

        // Evaluation starts as soon as the theme is applied, with no user action needed.
        startEvaluation(controller)
    }

    fun startEvaluation(controller: TestableController) {
        panel.resetWithPrompt("正在处理请稍后")
        // The control button stays disabled and the left button stays hidden until an error, so a
        // second evaluation cannot start while one is running.
        panel.evaluatorControlButton.setEnabled(false)
        panel.hideLeftButton()
        // evaluateQuestions emits a single list, so conversion begins only after every question
        // has been evaluated. evaluateQuestions itself is called here on the caller's thread,
        // before subscribeOn takes effect.
        evaluateQuestions().flatMap {
                convertRecordings(FFmpeg.getInstance(controller.containerActivity.applicationContext), it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    controller.clearTempFiles()
                    controller.restartPage()
                },
                {
                    controller.containerActivity.alertError(it)
                    panel.setButtonTag(QuestionSpeakablePanel.ControlType.retry)
                    panel.setPromptText("处理失败请重试")
                    panel.evaluatorControlButton.setEnabled(true)
                    panel.setLeftButtonText("重新答题")
                }
            )
            .addTo(disposables)
    }

    /**
     * concat subscribes to the per-question sources one at a time, so the recognizers run
     * sequentially and the first error aborts the whole list.
     */
    fun evaluateQuestions(): Observable<List<ResponseRecord>> {
        val resultSource = Observable.concat(page.questions.map { question ->
            val recordFile = recordFiles[question.id]

            // List.map is inline, so this return leaves evaluateQuestions itself: one missing or
            // empty recording turns the whole call into an immediate error, and no recognizer is
            // started for any question.
            if (AudioStore.getFileLength(recordFile) <= 0L) {
                return Observable.error(LeafException("未找到音频文件"))
            }

            // Speech questions produce text and leave the score null; every other question type is
            // scored as a choice against the first input's correct answers and leaves the text
            // null.
            if (question.type == QuestionType.speech) {
                if (question.subject.isChinese) {
                    // recognizeStreaming builds its recognizer when called, so each Chinese speech
                    // question gets its own recognizer during this mapping step, before anything
                    // subscribes.
                    recognizeStreaming(recordFile!!)
                        .map { text -> ResponseRecord(question.id, null, text) }
                } else if (question.subject.isEnglish) {
                    recognizeSpeech(recordFile!!)
                        .map { text -> ResponseRecord(question.id, null, text) }
                } else {
                    Observable.create<String> { subscriber ->
                        subscriber.onError(LeafException("不支持该学科"))
                    }
                    .map { ResponseRecord(question.id, null, it) }
                }
            } else {
                scoreChoiceAnswer(recordFile!!, question.inputs.first().correctAnswers)
                    .map { ResponseRecord(question.id, it, null) }
            }
        })

        return resultSource.toList().toObservable()
    }

    fun convertRecordings(
        ffmpeg: FFmpeg,
        speakableResults: List<ResponseRecord>
    ): Observable<Unit> {
        // Each build is wrapped in Observable.create, so no conversion starts until concat
        // subscribes, and the conversions run one after another in page order.
        val answerRecordSource = LinkedList<Observable<QuestionAnswer>>()

        page.questions.forEach {
            answerRecordSource.add(Observable.create { subscriber ->
                buildAnswerRecord(ffmpeg, it.inputs.first(), speakableResults).subscribe(
                    { answerRecord ->
                        presenter.recordInput(answerRecord)
                        // recordInput runs before emission, so the presenter keeps answers for
                        // questions converted earlier even when a later question fails.
                        subscriber.onNext(answerRecord)
                        subscriber.onComplete()
                    },
                    { subscriber.onError(it) }
                )
            })
        }

        return Observable
            .concat(answerRecordSource)
            .toList()
            .toObservable()
            .map { Unit }
    }

    /**
     * Creates the answer by serialising the two ids and deserialising them into a QuestionAnswer;
     * every other field keeps whatever value the deserialiser gives it.
     */
    fun buildAnswerRecord(
        ffmpeg: FFmpeg,
        input: QuestionInput,
        speakableResults: List<ResponseRecord>
    ): Observable<QuestionAnswer> {
        val deciderJson: String = JsonUtil.toJson(
            mapOf("question_id" to input.questionId, "question_input_id" to input.id)
        )

        val questionAnswer = JsonUtil.fromJson<QuestionAnswer>(deciderJson, QuestionAnswer::class.java)
        // first throws if no record matches. Because this runs inside the create block in
        // convertRecordings, RxJava delivers that throw as an error on the stream.
        val response = speakableResults.first { it.questionId == input.questionId }
        questionAnswer.status = SubmissionStatus.pending
        questionAnswer.answerMatchRate = response.score
        questionAnswer.answerText = response.answerText

        // The target file is created before the source check. Its path is attached to the answer
        // only after the conversion emits.
        val targetFile = AudioStore.createFile(".m4a", recordingDir).absolutePath
        val sourceFile = recordFiles[input.questionId]

        if (sourceFile == null) {
            return Observable.error(LeafException("音频文件缺失, 需要重新跟读. 请先检查录音权限是否开启, 或者磁盘空间是否已满."))
        }

        return RecordingSession.convert(ffmpeg, sourceFile, targetFile).map {
            questionAnswer.answerAudioUrl = targetFile
            questionAnswer
        }
    }

    /**
     * runOnUiThread makes the engine call on the main thread, so the no-argument Handler binds to
     * the main looper and results arrive there. Only messages with what == 1 carry the JSON
     * result. When SkEgnError finds no error, the stream emits result.recognition.
     */
    fun recognizeSpeech(path: String): Observable<String> {
        return Observable.create { subscriber ->
            val activity = (controller as Fragment).activity

            if (activity != null) {
                activity.runOnUiThread {
                    val evaluator = SpeechEvaluator(controller.containerActivity)

                    evaluator.evaluate(
                        "asr.rec",
                        "",
                        "",
                        object : Handler() {
                            override fun handleMessage(m: Message) {
                                super.handleMessage(m)
                                if (m.what == 1) {
                                    // 返回json格式的结果
                                    val result = m.obj as String
                                    val error = SkEgnError(result)

                                    if (error.hasError()) {
                                        subscriber.onError(error)
                                    } else {
                                        val json = JSONObject(result)
                                        val recogJson = json.getJSONObject("result")
                                        val recognition = recogJson.getString("recognition")

                                        subscriber.onNext(recognition)
                                        subscriber.onComplete()
                                    }
                                }
                            }
                        },
                        File(path)
                    )
                }
            }
        }
    }

    fun recognizeStreaming(path: String): Observable<String> {
        val recognizer = configureRecognizer(controller.userBaseActivity)

        return Observable.create { subscriber ->
            if (recognizer.startListening(object : RecognizerListener {
                    // Partial results are appended to textBuffer, and the joined text is emitted
                    // only when islast is true.
                    private val textBuffer = StringBuffer()

                    override fun onResult(results: RecognizerResult?, islast: Boolean) {
                        val text = results!!.resultString
                        val textJson = JSONObject(text)
                        val wsArray = textJson.getJSONArray("ws")

                        // Every candidate w of every ws entry is appended. For example, ws
                        // [{cw:[{w:"你"}]},{cw:[{w:"好"}]}] adds "你好".
                        for (i in 0 until wsArray.length()) {
                            val word = wsArray.getJSONObject(i)
                            val cwWord = word.getJSONArray("cw")
                            for (p in 0 until cwWord.length()) {
                                val w = cwWord.getJSONObject(p).getString("w")
                                textBuffer.append(w)
                            }
                        }

                        if (islast) {
                            val recogText = textBuffer.toString()
                            subscriber.onNext(recogText)
                            subscriber.onComplete()
                        }
                    }

                    override fun onVolumeChanged(p0: Int, p1: ByteArray?) {}

                    override fun onBeginOfSpeech() {}

                    override fun onError(error: SpeechError?) {
                        // Error code 10118 completes the stream with an empty string instead of
                        // failing it. Any other nonzero code fails the stream, and code 0 emits
                        // nothing.
                        if (error != null && error.errorCode ==  10118) {
                            subscriber.onNext("")
                            subscriber.onComplete()
                        } else if (error == null || error.errorCode !=  0) {
                            subscriber.onError(error!!)
                        }
                    }

                    override fun onEndOfSpeech() {}

                    override fun onEvent(p0: Int, p1: Int, p2: Int, p3: Bundle?) {}
                }) != 0
            ) {
                subscriber.onError(LeafException("音频识别初始化失败!"))
            }

            // The whole file is read into memory and written to the recognizer in 1280-byte
            // chunks; stopListening then ends the input so the final result can arrive. A
            // 3000-byte file is sent as chunks of 1280, 1280 and 440 bytes.
            val collectsFile = File(path)
            val audioData = collectsFile.readBytes()
            val dataChunks = splitAudio(audioData, audioData.size, 1280)
            dataChunks.forEach { dataChunk ->
                recognizer.writeAudio(dataChunk, 0, dataChunk.size)
            }

            recognizer.stopListening()
        }
    }

    /**
     * All parameters are passed as strings. The audio source setting goes with recognizeStreaming,
     * which feeds the recognizer file bytes through writeAudio itself.
     */
    fun configureRecognizer(context: Context): SpeechRecognizer {
        val recognizer = SpeechRecognizer.createRecognizer(context, null)

        recognizer.setParameter("audio_source", "-1")
        recognizer.setParameter("engine_type", "cloud")
        recognizer.setParameter("text_encoding", "utf-8")
        recognizer.setParameter("result_type", "json")
        recognizer.setParameter("language", "zh_cn")
        recognizer.setParameter("asr_ptt", "1")
        recognizer.setParameter("sample_rate", "16000")
        recognizer.setParameter("speech_timeout", "-1")
        recognizer.setParameter("vad_bos", "60000")
        recognizer.setParameter("vad_eos", "60000")

        return recognizer
    }

    fun scoreChoiceAnswer(path: String, correctAnswers: List<String>): Observable<BigDecimal> {
        return Observable.create { subscriber ->
            val activity = (controller as Fragment).activity

            if (activity != null) {
                activity.runOnUiThread {
                    val evaluator = SpeechEvaluator(controller.containerActivity)

                    // Each "[ANY]" is replaced with a fixed word and the candidates are joined
                    // with "|". For example, ["yes", "no [ANY]"] becomes "yes|no anarchy".
                    val answerCandidates = correctAnswers.map { answer ->
                        answer.replace("[ANY]", "anarchy", false)
                    }
                        .joinToString("|")

                    evaluator.evaluate(
                        "choice.rec",
                        answerCandidates,
                        "",
                        object : Handler() {
                            override fun handleMessage(m: Message) {
                                super.handleMessage(m)
                                if (m.what == 1) {
                                    // 返回json格式的结果
                                    val resultJson = m.obj as String
                                    val error = SkEgnError(resultJson)

                                    if (error.hasError()) {
                                        subscriber.onError(error)
                                    } else {
                                        val json = JSONObject(resultJson)
                                        val resultString = json.getString("result")
                                        val choiceScore: WordDetail = JsonUtil.fromJson(resultString, WordDetail::class.java)
                                        // The overall score is divided by 100 and rounded
                                        // half-even to two decimals, so an overall of 87 becomes a
                                        // match rate of 0.87.
                                        val score = BigDecimal(choiceScore
                                            .getOverall(CompatibilityChecker.isOldAndroid()))
                                            .divide(BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN)

                                        subscriber.onNext(score)
                                        subscriber.onComplete()
                                    }
                                }
                            }
                        },
                        File(path)
                    )
                }
            }
        }
    }

    // Splits the first `length` bytes into chunks of at most `chunkSize` bytes
    fun splitAudio(audioData: ByteArray?, length: Int, chunkSize: Int): ArrayList<ByteArray> {
        val result = ArrayList<ByteArray>()

        // Non-positive sizes, null data, or a length beyond the array all return an empty list
        // rather than throwing.
        if (chunkSize <= 0 || length <= 0 || audioData == null || audioData.size < length) {
            return result
        }

        var offset = 0
        while (true) {
            if (offset >= length) {
                break
            }

            val lastSize = length - offset
            // A full chunk is cut only while strictly more than chunkSize bytes remain; the
            // remainder takes the else branch. For length 2560 and chunkSize 1280, the first pass
            // cuts 1280 bytes here, the second copies the last 1280 through the else branch, and
            // the offset reaching 2560 stops the loop.
            if (chunkSize < lastSize) {
                val chunkData = ByteArray(chunkSize)
                System.arraycopy(audioData, offset, chunkData, 0, chunkSize)
                result.add(chunkData)
                offset += chunkSize
            } else {
                val chunkData = ByteArray(lastSize)
                System.arraycopy(audioData, offset, chunkData, 0, lastSize)
                result.add(chunkData)
                offset += lastSize
            }
        }

        return result
    }
}
