/*
 * Indexes a paper's question and suite details by id. build fills the maps from questionDetails
 * and suiteDetails, so it must run after those lists are set. The find methods read only
 * questionDetailMapping and suiteDetailMapping. Before build, they return empty lists, empty
 * strings or null, and ids with no entry are skipped without error.
 */
package com.ll100.leaf.model

class PaperIndex : Entity() {
    var questionDetails: List<QuestionExplain> = ArrayList()
    var suiteDetails: List<SuiteMediaSource> = ArrayList()

    var correctInputs: MutableMap<Long, List<QuestionInput>> = HashMap()
    var questionExplains: MutableMap<Long, QuestionContent> = HashMap()
    var questionDetailMapping: MutableMap<Long, QuestionExplain> = HashMap()
    var suiteDetailMapping: MutableMap<Long, SuiteMediaSource> = HashMap()

    /**
     * A repeated id overwrites its earlier entry, so the last detail wins. The maps are never
     * cleared, so entries from an earlier run remain.
     */
    fun build() {
        for (questionDetail in questionDetails) {
            correctInputs.put(questionDetail.questionId, questionDetail.correctInputs)

            // Copies the explanation HTML and id into a new QuestionContent for questionExplains.
            val questionContent = QuestionContent()
            questionContent.contentHtml = questionDetail.explainContentHtml
            questionContent.questionId = questionDetail.questionId
            questionExplains.put(questionDetail.questionId, questionContent)
            questionDetailMapping.put(questionDetail.questionId, questionDetail)
        }

        for (suiteDetail in suiteDetails) {
            suiteDetailMapping.put(suiteDetail.suiteId, suiteDetail)
        }
    }

    fun findQuestionExplain(question: Question): String {
        return findQuestionExplain(listOf(question))
    }

    fun findCorrectInputs(question: Question): List<QuestionInput> {
        return findCorrectInputs(listOf(question))?: ArrayList()
    }

    /**
     * Joins correct inputs in question order. For example, ids 1 and 2 with inputs [a] and [b, c]
     * give [a, b, c].
     */
    fun findCorrectInputs(questions: List<Question>): List<QuestionInput>? {
        var inputs = mutableListOf<QuestionInput>()

        questions.forEach{
            val explain = questionDetailMapping[it.id]
            val questionInputs = explain?.correctInputs ?: ArrayList()
            inputs.addAll(questionInputs)
        }
        return inputs
    }

    /**
     * Joins explanation HTML with no separator. A question without a detail or without HTML adds
     * an empty string.
     */
    fun findQuestionExplain(questions: List<Question>): String {
        var stringBuilder = ""
        var list = questions
                .map {
                    val questionExplain = questionDetailMapping[it.id]
                    questionExplain?.explainContentHtml?: ""
                }
        for (stringA in list) {
            stringBuilder += stringA
        }
        return stringBuilder
    }

    /**
     * Flattens each question's formattedExplan records in question order.
     */
    fun findQuestionExplainNode(questions: List<Question>): List<BaseRecord> {
        var list = mutableListOf<BaseRecord>()
        questions
                .forEach {
                    val questionExplain = questionDetailMapping[it.id]
                    list.addAll(questionExplain?.formattedExplan ?: ArrayList())
                }
        return list
    }

    /**
     * Null when the suite id is absent or build has not run.
     */
    fun findSuiteDetail(suite: Suite): SuiteMediaSource? {
        return suiteDetailMapping[suite.id]
    }



}
