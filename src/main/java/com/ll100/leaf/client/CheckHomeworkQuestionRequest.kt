/*
 * Builds a POST that submits grading for one question of a homework. The path takes the homework
 * id and the question id. setAnswerInputs flattens each answer into indexed form fields.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.BatchResult
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TextbookCourseware
import okhttp3.Request

class CheckHomeworkQuestionRequest : ApiRequest<BatchResult>(), AuthorizedRequest {

  fun buildMultipartBuilder(): CheckHomeworkQuestionRequest {
    endpoint = "/v2/teachers/homeworks/{homework}/questions/{question}/check"
    return this
  }

  fun setHomework(homework: TextbookCourseware): CheckHomeworkQuestionRequest {
    interpolations["homework"] = homework.id
    return this
  }

  fun setQuestion(question: Question): CheckHomeworkQuestionRequest {
    interpolations["question"] = question.id
    return this
  }

  /**
   * Indices follow iteration order. Two answers yield unchecked_answer_inputs_attributes[0][id],
   * [0][score] and [0][comment], then the same three keys under [1]. An empty collection adds no
   * fields. The score is sent as its toString text.
   */
  fun setAnswerInputs(answerInputs: Collection<QuestionAnswer>): CheckHomeworkQuestionRequest {
    var index = 0
    for (answerInput in answerInputs) {
      addFormLong("unchecked_answer_inputs_attributes[$index][id]", answerInput.id)
      addFormField("unchecked_answer_inputs_attributes[$index][score]", answerInput.score.toString())
      addFormField("unchecked_answer_inputs_attributes[$index][comment]", answerInput.comment)
      index++
    }
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
  }

}
