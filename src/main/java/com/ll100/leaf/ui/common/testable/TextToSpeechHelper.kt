/*
 * Wraps the platform TextToSpeech engine in an Observable for each utterance. speak stops any
 * current utterance and stores the new id, text and emitter as the single current one. It then
 * either speaks at once or creates the engine, whose init callback speaks whatever utterance is
 * current by then. Engine callbacks are posted to the main thread and matched against the current
 * id, so a stale callback is dropped. shutdown releases the engine and resets ready, so the next
 * speak starts over.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.ll100.leaf.client.LeafException
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Reads text aloud through the platform TextToSpeech engine, one utterance at a time. The engine
 * starts on the first speak.
 */
class TextToSpeechHelper(private val context: Context) {
    private var engine: TextToSpeech? = null
    private var ready = false
    private var onStart: (() -> Unit)? = null
    /**
     * The only utterance in flight, held as its id, its text and the emitter of its Observable;
     * null when nothing is waiting or speaking.
     */
    private var utterance: Triple<String, String, ObservableEmitter<String>>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setOnStartCallback(callback: () -> Unit) {
        onStart = callback
    }

    /**
     * Emits the utterance id when speech starts and completes when it ends; a later speak or
     * stopSpeaking completes the earlier one.
     */
    fun speak(utteranceId: String, text: String): Observable<String> {
        return Observable.create<String> { emitter ->
            stopSpeaking()
            utterance = Triple(utteranceId, text, emitter)
            // While the engine is starting, ready is false and engine is non-null, so a new speak
            // only replaces the stored utterance, and onInit speaks the latest one.
            if (ready) {
                say()
            } else if (engine == null) {
                engine = TextToSpeech(context.applicationContext) { status -> onInit(status) }
            }
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    fun stopSpeaking() {
        engine?.stop()
        // The earlier subscriber completes rather than erroring, so a replaced utterance looks the
        // same as a finished one.
        utterance?.third?.onComplete()
        utterance = null
    }

    /**
     * Frees the engine; the next speak starts a new one.
     */
    fun shutdown() {
        stopSpeaking()
        engine?.shutdown()
        engine = null
        ready = false
    }

    private fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            // Clearing engine lets the next speak create a fresh engine instead of waiting on the
            // failed one.
            engine = null
            utterance?.third?.onError(LeafException("语音朗读初始化失败"))
            utterance = null
            return
        }
        ready = true
        engine!!.setOnUtteranceProgressListener(progressListener)
        say()
    }

    private fun say() {
        // Returns without speaking if stopSpeaking cleared the utterance while the engine was
        // starting.
        val (utteranceId, text) = utterance ?: return
        // QUEUE_FLUSH drops anything the engine still has queued, so only this utterance plays.
        engine!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
    }

    /**
     * The engine reports on its own thread; each report is handed to the main thread, and only
     * the current utterance's reports are passed on.
     */
    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) = onMain(utteranceId) {
            onStart?.invoke()
            it.onNext(utteranceId)
        }

        override fun onDone(utteranceId: String) = onMain(utteranceId) {
            utterance = null
            it.onComplete()
        }

        override fun onError(utteranceId: String) = onMain(utteranceId) {
            utterance = null
            it.onError(LeafException("语音朗读失败"))
        }
    }

    private fun onMain(utteranceId: String, action: (ObservableEmitter<String>) -> Unit) {
        mainHandler.post {
            utterance?.takeIf { it.first == utteranceId }?.let { action(it.third) }
        }
    }
}
