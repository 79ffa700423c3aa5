/*
 * Media kind enum that also parses its own JSON names.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.Deserializer

enum class MediaType2 : Deserializer<MediaType2> {
    audio,
    video,
    none;

    /**
     * Any string other than the three exact, case-sensitive constant names yields null, so valueOf
     * cannot throw here.
     */
    override fun deserialize(jsonEnum: String): MediaType2? {
        return when (jsonEnum) {
            "audio", "video", "none" -> MediaType2.valueOf(jsonEnum)
            else -> null
        }
    }
}
