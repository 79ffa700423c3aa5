/*
 * Panels call these members to move through the items; currentIndex picks the item, and the show
 * methods swap panels.
 */
package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.model.ScoreEntry
import com.ll100.leaf.vendor.RecordingSession as ResultStore
import io.reactivex.Observable

/**
 * What the read-aloud panels drive: the items, the current position, playback, recording and the
 * step to the next panel.
 */
interface EvaluatorViewModel {
    /**
     * This is the vendor RecordingSession, imported under the alias ResultStore.
     */
    var resultStore: ResultStore?
    val itemCount: Int
    var currentIndex: Int
    var currentState: RecordingResult?

    fun hasNext(): Boolean
    fun onPageSelected(index: Int, autoPlay: Boolean)
    fun createSpeakable(index: Int): SpeakableController
    fun startPlayback(entries: List<ScoreEntry>, soundUri: Uri): SpeakablePlayer
    /**
     * This RecordingSession is the one in this package, because the vendor type is imported only
     * under the alias.
     */
    fun startEvaluation(position: Int): RecordingSession
    fun startPractice(): Observable<Boolean>
    fun processRecordings(): Observable<List<ScoreEntry>>
    fun submitRecord(entries: List<ScoreEntry>): Observable<String>
    fun onPlayAll()

    fun showStartPanel()
    fun showEvaluationPanel()
    fun showFinishedPanel()
}
