/*
 * Test paper with its questions, suites, entries and submitted answer inputs. eventProps scores
 * those inputs for event tracking, and collectedQuestionIds lists the questions marked collected.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.ScoreFormatter
import java.math.BigDecimal

class TestPaper : Entity(), EventTrackable {
    var status: String? = null
    var interpretation: PaperIndex? = null
    var questions: List<Question> = listOf()
    var answerInputs: List<QuestionAnswer> = listOf()
    var questionSuites: List<Suite> = listOf()
    var testPaperEntries: ArrayList<PaperEntry> = arrayListOf()

    override fun eventProps(): Map<String, Any> {
        // Each answer input is worth one point, so 4 inputs give a total of 4.00.
        val totalScore = BigDecimal(answerInputs.size).setScale(2, BigDecimal.ROUND_HALF_UP)
        var score = BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP)
        for (answerInput in answerInputs) {
            // Each correct input adds one while the scale stays 2, so 3 correct inputs give 3.00.
            if (answerInput.status == SubmissionStatus.correct) {
                score = score.add(BigDecimal(1))
            }
        }
        return ScoreFormatter.buildResult(score, totalScore)
    }

    fun collectedQuestionIds(): List<Long> {
        // distinct keeps a single id per question even when several of its inputs are collected.
        return answerInputs.filter { it.collected }.map { it.questionId }.distinct()
    }

}
