/*
 * Builds a TestableState from paper entries, an optional paper index and optional saved answers.
 * create does the shared setup: it indexes answers into a map, builds the index and makes it the
 * current page, then loads the entries. The three named variants call create and then set the
 * playing, auto-advance and show-answers flags to fixed values.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.common.putInto
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperIndex
import com.ll100.leaf.model.QuestionAnswer

class TestablePageFactory {

    companion object Factory {
        /**
         * All three flags off.
         */
        fun createBasic(entries: List<PaperEntry>, paperIndex: PaperIndex?, answers: List<QuestionAnswer>?, context: Context): TestableState {
            return create(entries, paperIndex, answers, context).let { state ->
                state.isPlaying = false
                state.autoAdvance = false
                state.showAnswers = false
                state
            }
        }

        /**
         * Playing on, auto-advance and answers off.
         */
        fun createPreviewed(entries: List<PaperEntry>, paperIndex: PaperIndex?, answers: List<QuestionAnswer>?, context: Context): TestableState {
            return create(entries, paperIndex, answers, context).let { state ->
                state.isPlaying = true
                state.autoAdvance = false
                state.showAnswers = false
                state
            }
        }

        /**
         * All three flags on.
         */
        fun createFinished(entries: List<PaperEntry>, paperIndex: PaperIndex?, answers: List<QuestionAnswer>?, context: Context): TestableState {
            return create(entries, paperIndex, answers, context).let { state ->
                state.isPlaying = true
                state.autoAdvance = true
                state.showAnswers = true
                state
            }
        }

        fun create(entries: List<PaperEntry>, paperIndex: PaperIndex?, answers: List<QuestionAnswer>?, context: Context): TestableState {

            val state = TestableState(context)
            // With null answers the state's answer map is left as TestableState sets it.
            if (answers != null) {
                // Index the answers by their question input id
                var answerMap = HashMap<Long, QuestionAnswer>()
                for (answer in answers) {
                    answerMap = answerMap.putInto(answer.questionInputId, answer)
                }
                state.answerMap = answerMap
            }
            // A null index skips build and leaves currentPage null.
            paperIndex?.build()
            state.currentPage = paperIndex
            // Entries are loaded only after the answer map and current page are set.
            state.loadEntries(entries)

            return state
        }

    }
}
