/*
 * A question page whose validation asks the page's view to run a script over every input of every
 * question. It then stores the non-empty answers in the shared answer map. Each request row
 * carries the input name, the input id and the question id. Nothing is saved until the Observable
 * returned by validate is subscribed to and emits.
 */
package com.ll100.leaf.ui.common.testable

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.QuestionAnswer
import java.lang.reflect.Type

class QuestionInputsFetcher(entry: PaperEntry): QuestionPage(entry) {

    override fun validate(context: AnswerMapHolder, view: TestableBridge): io.reactivex.Observable<String> {
        // There is one map per question input, in question order and then input order.
        val entries = ArrayList<HashMap<String, Any?>>()

        questions.forEach { question ->
            question.inputs.forEach { input ->
                entries.add(hashMapOf<String, Any?>(
                        "questionInputName" to input.inputName,
                        "questionInputId" to input.id,
                        "questionId" to question.id
                ))
            }
        }

        return view
                .runScript("question_inputs.fetch", entries)
                .map(UserInputSaver(entries, context))
    }

    /**
     * Maps each script result to "OK" and, as a side effect, writes answers into
     * context.answerMap.
     */
    private class UserInputSaver(private val list: ArrayList<HashMap<String, Any?>>, private val context: AnswerMapHolder) : io.reactivex.functions.Function<String, String> {
        override fun apply(input: String): String {
            // The list goes through JSON and back so that each row's keys fill a QuestionAnswer
            // through Gson.
            val listString = JsonUtil.toJson(list)
            val listType: Type = UserInputListType().type
            val answerInputs = JsonUtil.fromJson<List<QuestionAnswer>>(listString, listType)
            for (userInput in answerInputs) {
                // Blank or null answer texts are skipped, so they never replace an answer already
                // in the map. A later row with the same questionInputId overwrites an earlier one.
                if (userInput.answerText?.isNotEmpty() == true) {
                    val answer = userInput
                    context.answerMap.put(answer.questionInputId, answer)
                }
            }
            return "OK"
        }

        private class UserInputListType : TypeToken<List<QuestionAnswer>?>()
    }
}
