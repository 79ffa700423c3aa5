/*
 * Lists the exam kinds and turns their exact JSON names back into constants.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.Deserializer

enum class ExamType: Deserializer<ExamType> {
    ErrorbagRedoExam, ErrorbagStrengthenExam, RedoExam, StrengthenExam;

    /**
     * Deserialization is an instance method, so any constant can serve as receiver. Matching is
     * exact and case-sensitive, so "redoExam" or any unknown name returns null.
     */
    override fun deserialize(jsonEnum: String): ExamType? {
        return when (jsonEnum) {
            "ErrorbagRedoExam" -> ErrorbagRedoExam
            "ErrorbagStrengthenExam" -> ErrorbagStrengthenExam
            "RedoExam" -> RedoExam
            "StrengthenExam" -> StrengthenExam
            else -> { null }
        }
    }
}
