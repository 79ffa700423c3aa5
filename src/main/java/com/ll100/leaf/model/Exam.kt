/*
 * Describes a generated practice exam built from a test paper. eventProps labels the exam type,
 * adds its code, title, batch and remaining count, then merges in the quiz's own properties.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.putAllInto

class Exam : Entity(), EventTrackable {
    var state: SubmissionState = SubmissionState.processed

    lateinit var headingTitle: String
    var remainRecordsCount: Int = 0
    var generatedTimes: Int = 0

    lateinit var type: ExamType
    lateinit var quiz: TestPaper

    val code: String
        get() {
            // Prefixes the id with "EX", so id 42 gives "EX42".
            return String.format("EX%d", this.id)
        }

    override fun eventProps(): Map<String, Any> {
        // ErrorbagRedoExam and RedoExam share one label, and every other type gets the second
        // label.
        val typeName = when (type) {
            ExamType.ErrorbagRedoExam -> {
                "错题重做"
            }
            ExamType.RedoExam -> {
                "错题重做"
            }
            else -> {
                "错题强化"
            }
        }
        return hashMapOf<String, Any>(
            "练习类型" to typeName,
            "练习编号" to code,
            "练习名称" to headingTitle,
            "生成批次" to generatedTimes,
            "剩余题数" to remainRecordsCount
        ).putAllInto(quiz.eventProps())
    }
}
