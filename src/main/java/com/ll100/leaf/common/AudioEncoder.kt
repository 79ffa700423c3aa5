/*
 * Encodes the raw PCM file at the source path into AAC and writes it into an MPEG-4 file at the
 * target path, as an Observable. observeEvents sets up the encoder and muxer at once, storing them
 * in the two lateinit fields. The encoding itself runs only when the Observable is subscribed.
 * encodeStream then feeds input and drains output until the encoder reports end of stream. After
 * that both objects are stopped, a single 0 is emitted and the stream completes, and both are
 * released whether or not encoding failed.
 */
package com.ll100.leaf.common

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer

class AudioEncoder : AudioConverter() {

    lateinit var mediaCodec: MediaCodec
    lateinit var mediaMuxer: MediaMuxer

    @SuppressLint("NewApi")
    override fun observeEvents(): Observable<Any> {
        try {
            val audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, getSampleRate(), getChannels())
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, getOutputSampleRate())
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            mediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

            // createNewFile leaves an existing file alone rather than throwing; the muxer then
            // opens the path for writing.
            File(getTargetFilePath()).createNewFile()
            mediaMuxer = MediaMuxer(getTargetFilePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (ex: Exception) {
            // A setup failure (unsupported format, codec creation, file access) yields an error
            // Observable, and the encoding block below is never created.
            return Observable.error(RuntimeException("音频转换失败！", ex))
        }

        return Observable.create { subscriber ->
            try {
                var inputStream = FileInputStream(getSourceFilePath())
                encodeStream(mediaCodec, mediaMuxer, inputStream, getSampleRate())
                inputStream.close()

                // encodeStream only returns after the end-of-stream output buffer, so stopping
                // here follows the last sample; muxer.stop finishes the MP4 file.
                mediaCodec.stop()
                mediaMuxer.stop()

                subscriber.onNext(0)
                subscriber.onComplete()
            } catch (ex: Exception) {
                subscriber.onError(RuntimeException("音频转换失败！", ex))
            }
            finally {
                // Released on success and on failure alike, so the codec and muxer held by this
                // instance cannot be used for a second run.
                mediaCodec.release()
                mediaMuxer.release()
            }
        }
    }

    @SuppressLint("NewApi")
    private fun encodeStream(codec: MediaCodec, muxer: MediaMuxer, stream: InputStream, sampleRate: Int) {
        var totalBytesRead = 0
        val TIMEOUT_US = 5000
        // Staging array of sampleRate * 2 bytes, e.g. 88200 bytes for 44100.
        var pcmBuffer = ByteArray(sampleRate * 2)
        var inputBuffers: Array<ByteBuffer>?
        var outputBuffers: Array<ByteBuffer>? = null
        var doneSubmittingInput = false
        var doneEncoding = false
        var trackIndex = 0
        var bytesRead: Int
        var presentationTimeUs = 0L

        codec.start()
        var info = MediaCodec.BufferInfo()
        inputBuffers = codec.inputBuffers
        outputBuffers = codec.outputBuffers
        while (!doneEncoding) {
            // Starting the index at 0 makes the feed loop run at least once per round, and the
            // byte count resets each round.
            var inputBufferIndex = 0
            var bytesSentToEncoder = 0
            // Feed a bounded chunk of input, then drain the encoded output
            while (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && !doneSubmittingInput && bytesSentToEncoder <= sampleRate * 50) {
                inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_US.toLong())
                if (inputBufferIndex >= 0) {
                    val buffer = inputBuffers!![inputBufferIndex]
                    buffer.clear()
                    // After clear() the limit equals the buffer's capacity, so each read asks for
                    // at most one input buffer's worth.
                    bytesRead = stream.read(pcmBuffer, 0, buffer.limit())
                    if (bytesRead == -1) { // -1 implies EOS
                        // An empty buffer is queued with the end-of-stream flag, and the outer
                        // loop ends once the encoder signals end-of-stream on its output.
                        codec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        doneSubmittingInput = true
                    } else {
                        totalBytesRead += bytesRead
                        buffer.put(pcmBuffer, 0, bytesRead)
                        codec.queueInputBuffer(inputBufferIndex, 0, bytesRead, presentationTimeUs, 0)

                        // Timestamp for the next buffer, taking 2 bytes per sample: with
                        // sampleRate 44100 and 88200 bytes read in total, that is 44100 samples,
                        // or 1000000 µs. The first buffer is queued at 0.
                        presentationTimeUs = 1000000L * (totalBytesRead / 2) / sampleRate
                        bytesSentToEncoder += bytesRead
                    }
                }
            }

            var outputBufferIndex = 0
            // Other negative statuses, such as buffers-changed, just loop again; only the
            // try-again status ends the drain phase.
            while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US.toLong())
                if (outputBufferIndex >= 0) {
                    val encodedData = outputBuffers!![outputBufferIndex]
                    // Narrows the buffer to the valid encoded bytes before writing.
                    encodedData.position(info.offset)
                    encodedData.limit(info.offset + info.size)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && info.size != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        codec.releaseOutputBuffer(outputBufferIndex, false)
                    } else {
                        // Relies on the format-changed status arriving before the first data
                        // buffer, so trackIndex is set and the muxer is started.
                        muxer.writeSampleData(trackIndex, outputBuffers!![outputBufferIndex], info)
                        codec.releaseOutputBuffer(outputBufferIndex, false)
                    }
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Set inside the drain loop, so the current drain pass finishes before the
                        // outer loop ends.
                        doneEncoding = true
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Subsequent data will conform to new format.
                    trackIndex = muxer.addTrack(codec.outputFormat)
                    // Must come after addTrack and before any writeSampleData call.
                    muxer.start()
                }

            }
        }
    }
}
