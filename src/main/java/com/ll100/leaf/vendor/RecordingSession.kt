/*
 * Tracks a fixed number of evaluation slots with a failure counter for each, and joins their raw
 * PCM files into one converted audio file. Callers fill slots by index with putItem. combineM4a
 * needs every slot to hold a tmpPcmFile, concatenates the files in index order into
 * mergedRecordFile, and then passes that file to convert. cleanup deletes the merged, converted
 * and per-item files, and reset also empties every slot and counter.
 */
package com.ll100.leaf.vendor

import android.os.Build
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.common.AudioConverter
import com.ll100.leaf.common.AudioEncoder
import com.ll100.leaf.common.AudioStore
import com.ll100.leaf.common.FfmpegAudioConverter
import com.ll100.leaf.model.Mappable
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable

class RecordingSession(private val size: Int, var recordingDir: File) : Mappable, Serializable {
  var mergedRecordFile: File? = null
  var cachedRecordFile: File? = null
  /**
   * Slots start as null and stay that way until putItem fills them, so the getters return null for
   * unevaluated indexes.
   */
  var items: Array<EvaluationItem?> = Array(size, { null })
  var failedTimes: IntArray = IntArray(size)

  fun getItem(index: Int): EvaluationItem? {
    return items[index]
  }

  fun getItemScore(index: Int): Double? {
    val item = getItem(index) ?: return null

    return item.score
  }

  fun putItem(index: Int, item: EvaluationItem) {
    items[index] = item
  }

  fun toEntryHash(index: Int, position: String): Map<String, Any?> {
    // Throws if no item has been put at this index.
    val item = getItem(index)!!

    return mapOf<String, Any?>(
      "origin_position" to position,
      "score" to item.score,
      "details" to item.speakableDetails
    )
  }

  fun getFailedTime(index: Int): Int {
    return failedTimes[index]
  }

  fun increaseFailedTime(index: Int) {
    failedTimes[index] = failedTimes[index] + 1
  }

  fun combineM4a(ffmpeg: FFmpeg): Observable<String> {
    mergedRecordFile = AudioStore.createFile(".pcm", recordingDir)
    // The file is created without an extension and receives the converted output.
    cachedRecordFile = AudioStore.createFile("", recordingDir)

    val output = FileOutputStream(mergedRecordFile!!.absolutePath)
    for (idx in 0..(size - 1)) {
      val item = getItem(idx)
      // A missing item or PCM file in any slot stops the merge and returns an error with an empty
      // message, before any conversion starts.
      if (item == null || item.tmpPcmFile == null) return Observable.error<String>(LeafException(""))

      val input = FileInputStream(item.tmpPcmFile!!)
      // Bytes are copied unchanged in slot order, so the merged audio plays the slots one after
      // another.
      input.copyTo(output, bufferSize = 512 * 1024)
      input.close()
    }
    output.close()

    return convert(ffmpeg, mergedRecordFile!!.absolutePath, cachedRecordFile!!.absolutePath)
  }

  fun reset() {
    // Files are deleted before the arrays are replaced, while the old items still point to their
    // PCM files.
    cleanup()
    items = Array(size, { null })
    failedTimes = IntArray(size)
  }

  fun cleanup() {
    cachedRecordFile?.delete()
    mergedRecordFile?.delete()
    for (item in items) {
      item?.tmpPcmFile?.delete()
    }
  }

  companion object {
    fun createConverter(ffmpeg: FFmpeg): AudioConverter {
      // Devices on API 18 or above use AudioEncoder, and older ones fall back to the FFmpeg
      // converter.
      if (Build.VERSION.SDK_INT >= 18) {
        return AudioEncoder()
      }
      return FfmpegAudioConverter(ffmpeg)
    }

    fun convert(ffmpeg: FFmpeg, sourcePath: String, targetPath: String): Observable<String> {
      val converter = createConverter(ffmpeg)
      converter.setSampleRate(16000)
      converter.setChannels(1)
      converter.setOutputSampleRate(22000)
      converter.setSourceFilePath(sourcePath)
      converter.setTargetFilePath(targetPath)
      // Every converter event becomes an empty string, so subscribers learn only how many events
      // arrived and whether conversion completed or failed.
      return converter.observeEvents().map { "" }
    }
  }
}
