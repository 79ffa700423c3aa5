/*
 * Runs FFmpeg to encode raw PCM audio from the source path into the target file and exposes the
 * run as an Observable. The arguments come from the AudioConverter settings. The Observable emits
 * 0 and completes on success, or errors with FFmpeg's failure output.
 */
package com.ll100.leaf.common

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import io.reactivex.Observable

class FfmpegAudioConverter(val ffmpeg: FFmpeg) : AudioConverter() {
    override fun observeEvents(): Observable<Any> {
        // The work starts on each subscription, so subscribing twice runs FFmpeg twice. Starting
        // while another command is running errors with FFmpegCommandAlreadyRunningException.
        return Observable.create({ os ->
            val command = buildArguments()

            try {
                ffmpeg.execute(command.toTypedArray(), object : ExecuteBinaryResponseHandler() {
                    override fun onSuccess(s: String?) {
                        os.onNext(0)
                        os.onComplete()
                    }
                    override fun onFailure(s: String?) {
                        os.onError(RuntimeException(s))
                    }
                })
            } catch (e: FFmpegCommandAlreadyRunningException) {
                os.onError(e)
            }
        })
    }

    private fun buildArguments(): ArrayList<String> {
        val args = ArrayList<String>()

        // -y overwrites the target. The input is headerless signed 16-bit little-endian PCM, so
        // the channel count and sample rate must come before -i.
        args.add("-y")
        args.add("-ac")
        args.add(getChannels().toString())
        args.add("-f")
        args.add("s16le")
        args.add("-ar")
        args.add(getSampleRate().toString())
        args.add("-i")
        args.add(getSourceFilePath())
        // FFmpeg reads the value after -b:a as the output audio bitrate; the output format follows
        // from the target file's extension.
        args.add("-b:a")
        args.add(getOutputSampleRate().toString())
        args.add(getTargetFilePath())

        return args
    }
}
