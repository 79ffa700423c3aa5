/*
 * Holds one student's submission of a paper: scores, state, timing and the answers given per
 * question. eventProps turns the two scores into event properties, and two helpers pull distinct
 * question ids out of userInputs.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.ScoreFormatter
import java.math.BigDecimal
import java.util.Date

class PaperSubmission : Entity(), EventTrackable {

    var homeworkPaperId: Long = 0
    var testPaperId: Long = 0
    var studentId: Long = 0

    /**
     * eventProps reads score and totalScore, so both must be set before it is called.
     */
    lateinit var score: BigDecimal
    lateinit var totalScore: BigDecimal
    lateinit var accuracy: BigDecimal

    lateinit var createdAt: Date

    lateinit var state: SubmissionState
    var spentTime: Long? = null

    var userInputs: List<QuestionAnswer> = ArrayList()

    var interpretation: PaperIndex? = null

    var homeworkPaper: HomeworkPaper? = null

    override fun eventProps(): Map<String, Any> {
        // Both values are rounded to two places, half up, before formatting; for example 87.345
        // becomes 87.35.
        return ScoreFormatter.buildResult(score.setScale(2, BigDecimal.ROUND_HALF_UP),
                totalScore.setScale(2, BigDecimal.ROUND_HALF_UP))
    }

    fun wrongQuestionIds(): List<Long> {
        // Ids keep the order of their first wrong answer; answers for 5 (wrong), 7 (right) and 5
        // (wrong) give [5].
        return userInputs.asSequence()
                .filter { it.status == SubmissionStatus.wrong }
                .map { it.questionId }
                .distinct()
                .asIterable()
                .toList()
    }

    fun collectedQuestionIds(): List<Long> {
        // Same first-seen, de-duplicated order as wrongQuestionIds, but keeps answers whose
        // collected flag is set.
        return userInputs.asSequence()
                .filter { it.collected }
                .map { it.questionId }
                .distinct()
                .asIterable()
                .toList()
    }
}
