// Stand-in for Matisse's MimeType: the kinds of media a pick may return.
package com.zhihu.matisse

import java.util.EnumSet

/**
 * Lacks most of the library's types.
 */
enum class MimeType {
    JPEG, PNG, GIF, MP4;

    companion object {
        fun allOf(): Set<MimeType> = EnumSet.allOf(MimeType::class.java)

        fun ofImage(): Set<MimeType> = EnumSet.of(JPEG, PNG, GIF)
    }
}
