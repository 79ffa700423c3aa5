/*
 * Records speech to a new WAV file, turns it into raw PCM and sends that PCM with the expected
 * text to SpeechEvaluator, returning the parsed result as an Observable. evaluate creates the file
 * right away, but recording starts only when the Observable is subscribed: each subscription
 * builds a new LingoRecorder and waits for its stop callback. Volume readings and the start of
 * evaluation go to the SpeechStatusListener. Results reach subscribers on the Android main thread.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.os.Handler
import android.os.Message
import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import com.ll100.leaf.common.AudioStore
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.vendor.EvaluationItem
import com.ll100.leaf.vendor.SkEgnError
import com.ll100.leaf.vendor.SpeechEvaluator
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SpeechRecorder
constructor(val context: Context, private val recordingDir: File) {

    // Reassigned on every subscription, so stopRecording stops the most recent recorder. Calling
    // stopRecording before any subscription throws UninitializedPropertyAccessException.
    lateinit var lingoRecorder: LingoRecorder
    // The recorder callbacks dereference this with !!, so it must be set before the Observable is
    // subscribed.
    private var statusListener: SpeechStatusListener? = null

    interface SpeechStatusListener {
        fun onEvaluating()
        fun onVolume(volume: Double)
    }

    fun setSpeechStatusListener(speechStatusListener: SpeechStatusListener) {
        statusListener = speechStatusListener
    }

    fun evaluate(englishContent: String, detailed: Boolean): Observable<EvaluationItem> {
        // The .wav file is created here, at call time. An IOException from creating it comes back
        // as an error Observable rather than being thrown.
        return try {
            startEvaluation(
                englishContent = englishContent,
                recordFile = AudioStore.createFile(".wav", recordingDir),
                detailed = detailed
            )
        } catch (e: IOException) {
            Observable.error<EvaluationItem>(e)
        }
    }

    private fun startEvaluation(englishContent: String, recordFile: File, detailed: Boolean) =
        Observable.create { subscriber: ObservableEmitter<EvaluationItem> ->
            lingoRecorder = LingoRecorder()
            lingoRecorder.setOnRecordStopListener(object : LingoRecorder.OnRecordStopListener {
                override fun onRecordStop(e: Throwable?, result: LingoRecorder.OnRecordStopListener.Result?) {
                    // A recording error, or a missing result, is passed to the subscriber.
                    if (e != null || result == null) {
                        subscriber.onError(e ?: IllegalStateException("Recording produced no result"))
                        return
                    }
                    val wavFilePath = result.getOutputFilePath()
                    // The PCM copy sits next to the WAV file with the same base name, so dir/x.wav
                    // gives dir/x.pcm.
                    val pcmFilePath = convertToPcm(wavFilePath)

                    statusListener!!.onEvaluating()
                    val skPara = SpeechEvaluator(context)
                    // The evaluator answers through this Handler. Only messages whose what is 1
                    // are handled, and all others are ignored.
                    skPara.evaluate("para.eval", englishContent, "", object : Handler() {
                        override fun handleMessage(msg: Message) {
                            super.handleMessage(msg)

                            if (msg.what == 1) {
                                val result = msg.obj as String
                                // The raw reply is checked for an engine error first, and only a
                                // clean reply has its "result" field parsed into an
                                // EvaluationItem.
                                val skError = SkEgnError(result)

                                if (skError.hasError()) {
                                    subscriber.onError(skError)
                                } else {
                                    val json = JSONObject(result).getString("result")
                                    val evaluation: EvaluationItem =
                                        JsonUtil.fromJson(json, EvaluationItem::class.java)
                                    // The PCM file is attached to the evaluation so its consumers
                                    // can reach the audio that was scored.
                                    evaluation.tmpPcmFile = File(pcmFilePath)
                                    evaluation.generate(detailed)

                                    subscriber.onNext(evaluation)
                                }
                            }
                        }
                    }, File(pcmFilePath))
                }
            })
            lingoRecorder.setOnVolumeListener(object : OnVolumeListener {
                override fun onVolume(volume: Double) {
                    // Only positive readings are reported, shifted by 30 and made positive: 45
                    // gives 15 and 10 gives 20.
                    if (volume > 0) statusListener!!.onVolume(Math.abs(volume - 30))
                }
            })
            lingoRecorder.start(recordFile.absolutePath)
        }.observeOn(AndroidSchedulers.mainThread())

    fun stopRecording() {
        lingoRecorder.stop()
    }

    companion object {

        // Strips the WAV header and writes the raw samples next to the recording as a .pcm file
        fun convertToPcm(recordFilePath: String): String {
            val wavDuplicateFile = File(recordFilePath)
            val parent = wavDuplicateFile.parentFile
            val pcmFile = File(parent, wavDuplicateFile.nameWithoutExtension + ".pcm")

            val cap4Bytes = ByteArray(4)
            val input = FileInputStream(wavDuplicateFile)

            // In the standard WAV header, bytes 16 to 19 hold the little-endian size of the fmt
            // chunk.
            input.skip(16)
            input.read(cap4Bytes)
            val byteBuffer = ByteBuffer.wrap(cap4Bytes).order(ByteOrder.LITTLE_ENDIAN)
            // For a 16-byte fmt chunk, the stream is at byte 20, and skipping 24 reaches byte 44,
            // where the samples begin. Otherwise 26 is skipped, reaching byte 46, which fits an
            // 18-byte fmt chunk.
            if (byteBuffer.int == 16) {
                input.skip(24)
            } else {
                input.skip(26)
            }

            val output = FileOutputStream(pcmFile)
            // Copies everything after the header, which is the raw sample data, into the .pcm
            // file.
            AudioStore.copyStream(input, output)

            return pcmFile.absolutePath
        }
    }
}
