/*
 * Wraps the SkEgnManager instance obtained for this context. evaluate forwards the core type, the
 * reference text, the recording file and the handler to it.
 */
package com.ll100.leaf.vendor

import android.content.Context
import android.os.Handler
import com.tt.SkEgnManager
import java.io.File

/**
 * Sends a recording to the speech-scoring engine; the engine answers the handler with message 1
 * carrying its JSON result.
 */
class SpeechEvaluator(private val context: Context) {

    fun evaluate(coreType: String, refText: String, userId: String, handler: Handler, pcmFile: File) {
        SkEgnManager.getInstance(context).evaluate(coreType, refText, pcmFile, handler)
    }

    // The engine keeps no state for an evaluator, so there is nothing to give back
    fun release() {
    }
}
