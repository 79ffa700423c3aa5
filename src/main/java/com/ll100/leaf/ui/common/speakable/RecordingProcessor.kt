/*
 * process points the store at cacheDir before combining, then builds one entry per item from the
 * store's results once the combined file is ready.
 */
package com.ll100.leaf.ui.common.speakable

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.model.AudioSegment
import com.ll100.leaf.model.ScoreEntry
import com.ll100.leaf.vendor.RecordingSession
import io.reactivex.Observable
import java.io.File

/**
 * Joins the recordings of all items into one audio file in cacheDir and describes each item's
 * place in it with its score.
 */
class RecordingProcessor(private val speakableItems: List<AudioSegment>, private val store: RecordingSession, private val ffmpeg: FFmpeg, private val cacheDir: File) {

    fun process(): Observable<List<ScoreEntry>> {
        store.recordingDir = cacheDir
        return store.combineM4a(ffmpeg).map { buildEntries() }
    }

    /**
     * Items and stored results are paired by index; each result must exist and hold its PCM file.
     */
    private fun buildEntries(): List<ScoreEntry> {
        // A running offset into the combined recording: durations of 2.0 s and 1.5 s give record
        // times of 0.0 and 2.0.
        var recordTime = 0.0
        return speakableItems.mapIndexed { index, item ->
            val evaluation = store.getItem(index)!!
            // The recordings are 16 kHz 16-bit mono PCM: 32000 bytes a second.
            val recordDuration = evaluation.tmpPcmFile!!.length() / 32000.0
            val entry = ScoreEntry()
            entry.originPosition = item.position
            entry.originTime = item.time
            entry.originDuration = item.duration
            entry.recordTime = recordTime
            entry.recordDuration = recordDuration
            evaluation.fillTo(entry)
            // Advanced after use, so each entry starts where the previous one ended.
            recordTime += recordDuration
            entry
        }
    }
}
