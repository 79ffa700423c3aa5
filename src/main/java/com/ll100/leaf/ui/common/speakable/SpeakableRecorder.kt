/*
 * Records one audio segment for evaluation with a time limit. start begins a 100 ms timer that
 * publishes elapsed time as a percentage of the limit, forwards volume from the SpeechRecorder
 * listener, and returns the evaluation stream. Recording ends through onEvaluating, the limit
 * running out, an evaluation error or stopRecording. Each path cancels the timer and completes
 * progress at 100.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.AudioSegment
import com.ll100.leaf.vendor.EvaluationItem
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class SpeakableRecorder(private val speakableItem: AudioSegment, private val skEgnEvaluator: SpeechRecorder, private val useScoring: Boolean) : RecordingSession {
    override val progress: PublishSubject<Int> = PublishSubject.create()
    override val volume: PublishSubject<Double> = PublishSubject.create()
    private var timerSubscription: Disposable? = null
    /**
     * The limit is 1.5 times the segment length: a 4.0 s segment allows 6.0 s.
     */
    private val maxDuration: Double = speakableItem.duration!! * 1.5

    fun start(): Observable<EvaluationItem> {
        // ticks elapsed seconds; recording stops once the time limit is passed
        timerSubscription = Observable
                .interval(100, TimeUnit.MILLISECONDS)
                .map { times -> times / 10.0 }
                .takeUntil(Predicate<Double> { it > maxDuration })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { time -> progress.onNext((time / maxDuration * 100).toInt()) },
                        {},
                        { stopRecording() }
                )

        skEgnEvaluator.setSpeechStatusListener(object : SpeechRecorder.SpeechStatusListener {
            override fun onVolume(volume: Double) {
                this@SpeakableRecorder.volume.onNext(volume)
            }

            override fun onEvaluating() {
                finishRecording()
            }
        })

        return skEgnEvaluator.evaluate(speakableItem.content!!, useScoring).doOnError { stopRecording() }
    }

    /**
     * Can run more than once, for example on onEvaluating and then stopRecording. Values sent
     * after onComplete are dropped by PublishSubject.
     */
    private fun finishRecording() {
        cancelTimer()
        progress.onNext(100)
        progress.onComplete()
    }

    private fun cancelTimer() {
        // Requires start to have run first; otherwise the !! throws.
        timerSubscription!!.dispose()
    }

    override fun stopRecording() {
        finishRecording()
        skEgnEvaluator.stopRecording()
    }

}
