/*
 * Lists the states of a submission and turns their JSON text into a constant.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.Deserializer

enum class SubmissionState : Deserializer<SubmissionState> {
    pending, processed;

    override fun deserialize(jsonEnum: String): SubmissionState? {
        // Only the exact lowercase names match. Any other text gives null instead of the exception
        // that valueOf throws.
        return when (jsonEnum) {
            "pending", "processed" -> SubmissionState.valueOf(jsonEnum)
            else -> null
        }
    }
}
