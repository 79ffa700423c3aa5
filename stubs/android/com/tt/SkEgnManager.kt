// Stand-in for the speech-scoring SDK: there is no scoring service here. A ".eval" request scores each word of the
// reference text by how much of its share of the 16-bit PCM recording is voiced (0-100); "asr.rec" answers the
// reference words heard, none when there is no reference; "choice.rec" scores each of the "|"-separated candidates
// as ".eval" does and answers the best. Answers go to the handler as message 1 with a JSON string:
// {"coreType", "refText", "result": {"overall", "recognition", "sentences": [{"details": [{"word", "overall"}]}]}},
// or {"errId", "error"} when the request can't be scored.
package com.tt

import android.content.Context
import android.os.Handler
import android.os.Message
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

class SkEgnManager private constructor() {

    fun initEngine(serverType: String, handler: Handler) {
        handler.sendMessage(Message.obtain(handler, if (serverType == "cloud" || serverType == "native") 1 else 2))
    }

    fun evaluate(coreType: String, refText: String, pcmFile: File, handler: Handler) {
        val answer = try {
            score(coreType, refText, pcmFile.readBytes())
        } catch (e: IOException) {
            JSONObject().put("errId", ERROR_AUDIO).put("error", "cannot read ${pcmFile.path}: ${e.message}")
        }
        handler.sendMessage(Message.obtain(handler, 1, answer.toString()))
    }

    private fun score(coreType: String, refText: String, pcm: ByteArray): JSONObject {
        if (coreType == "choice.rec") {
            return refText.split('|').map { score("sent.eval", it, pcm) }.maxBy { it.getJSONObject("result").getInt("overall") }
                .put("coreType", coreType).put("refText", refText)
        }
        if (!coreType.endsWith(".eval") && coreType != "asr.rec") {
            return JSONObject().put("errId", ERROR_CORE_TYPE).put("error", "unknown core type $coreType")
        }
        val sentences = refText.split(Regex("[.!?]+")).map { sentence ->
            sentence.split(Regex("\\s+")).map { it.trim { c -> !c.isLetterOrDigit() && c != '\'' } }.filter { it.isNotEmpty() }
        }.filter { it.isNotEmpty() }
        val words = sentences.flatten()
        val frames = voicedFrames(pcm)
        val scores = words.indices.map { i ->
            val part = frames.subList(frames.size * i / words.size, frames.size * (i + 1) / words.size)
            if (part.isEmpty()) 0 else part.count { it } * 100 / part.size
        }
        var index = 0
        val sentenceJson = JSONArray(sentences.map { sentence ->
            JSONObject().put("details", JSONArray(sentence.map { word ->
                JSONObject().put("word", word).put("overall", scores[index++])
            }))
        })
        val result = JSONObject()
            .put("overall", if (scores.isEmpty()) 0 else scores.sum() / scores.size)
            .put("recognition", words.filterIndexed { i, _ -> scores[i] >= HEARD_SCORE }.joinToString(" "))
            .put("sentences", sentenceJson)
        return JSONObject().put("coreType", coreType).put("refText", refText).put("result", result)
    }

    private fun voicedFrames(pcm: ByteArray): List<Boolean> = (0 until pcm.size / FRAME_BYTES).map { frame ->
        var sum = 0.0
        for (i in frame * FRAME_BYTES until (frame + 1) * FRAME_BYTES step 2) {
            val sample = ((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toShort().toDouble()
            sum += sample * sample
        }
        Math.sqrt(sum / (FRAME_BYTES / 2)) > VOICED_RMS
    }

    companion object {
        private const val ERROR_AUDIO = 1
        private const val ERROR_CORE_TYPE = 2
        private const val FRAME_BYTES = 640
        private const val VOICED_RMS = 500.0
        private const val HEARD_SCORE = 60
        private val instance = SkEgnManager()

        @JvmStatic
        fun getInstance(context: Context): SkEgnManager = instance
    }
}
