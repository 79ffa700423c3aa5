package com.ll100.leaf.ui.common.testable

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.UserInput
import java.lang.reflect.Type

class QuestionInputsFetcher(entry: PaperEntry): QuestionPage(entry) {

    /**
     * Collects one record per question input, hands the list to the view's "question_inputs.fetch"
     * call, then stores the non-empty values.
     */
    override fun validate(context: AnswerMapHolder, view: TestableBridge): io.reactivex.e_2<String> {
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
                .call("question_inputs.fetch", entries)
                .c(UserInputSaver(entries, context))
    }

    /**
     * Turns the collected records into user inputs through a JSON round trip and writes every one
     * with a non-empty value into the answer map, keyed by question input id.
     */
    private class UserInputSaver(private val list: ArrayList<HashMap<String, Any?>>, private val context: AnswerMapHolder) : io.reactivex.c.e_2<String, String> {
        override fun a(input: String): String {
            val listString = JsonUtil.toJson(list)
            val listType: Type = UserInputListType().type
            val answerInputs = JsonUtil.fromJson<List<UserInput>>(listString, listType)
            for (userInput in answerInputs) {
                // Null and empty values are skipped, so they never overwrite or create an answer.
                if (userInput.value?.isNotEmpty() == true) {
                    val answer = userInput.toAnswerInput()
                    context.answerMap.put(answer.questionInputId, answer)
                }
            }
            // The fetch result is ignored; the chain always emits "OK" once saving is done.
            return "OK"
        }

        private class UserInputListType : TypeToken<List<UserInput>?>()
    }
}
