/*
 * Holds one paper session's state: the built pages, page and heading lookups, recorded answers,
 * playback flags, and the audio player and speech helper. loadEntries must run before the lateinit
 * lookups are read, because it rebuilds all of them from the entries. Answers are stored by
 * question input id and read back per question.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperIndex
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.SuiteRepository

class TestableState(private val context: Context) : AnswerMapHolder {
    lateinit var sectionHeadingMapping: Map<Long, EntryPreview?>
    lateinit var suitePageRepo: SuitePageRepository
    lateinit var questionPageRepo: QuestionPageRepo

    var currentPage: PaperIndex? = null

    override var answerMap: MutableMap<Long, QuestionAnswer> = hashMapOf()

    private val _pages = mutableListOf<TestPage>()
    public val pages: List<TestPage> get() = _pages
    private var entries: List<PaperEntry> = mutableListOf()

    public val player = AudioPlayer()
    public var suiteRegistry = SuiteRepository()
        private set

    val feedbackDialog = TextToSpeechHelper(context)

    var isPlaying = false
    var showAnswers = true
    var autoAdvance = true
    private var attributes: Map<String, Any> = hashMapOf()

    /**
     * Audio and speech exclude each other: starting playback stops speech, and starting speech
     * pauses playback.
     */
    init {
        player.onStart = {
            feedbackDialog.stopSpeaking()
        }
        feedbackDialog.setOnStartCallback {
            player.pause()
        }
    }

    fun loadEntries(entries: List<PaperEntry>) {
        this.entries = entries

        val builder = PageMerger()
        val coll = builder.buildSections(entries).buildPages()
        // The list is refilled in place, so anyone holding pages sees the new pages.
        _pages.clear()
        _pages.addAll(coll)

        suiteRegistry = builder.suiteRegistry
        suitePageRepo = builder.suitePageRepo
        questionPageRepo = builder.questionPageRepo
        sectionHeadingMapping = builder.sectionHeadings
    }

    fun recordInput(userInput: QuestionAnswer) {
        // A later answer for the same input replaces the earlier one.
        answerMap[userInput.questionInputId] = userInput
    }

    fun findInput(questionInputId: Long): QuestionAnswer? {
        return answerMap[questionInputId]
    }

    fun collectInputs(question: Question): List<QuestionAnswer> {
        // Inputs with no recorded answer are dropped, and the order follows question.inputs.
        return question.inputs.mapNotNull {
            answerMap[it.id]
        }
    }

    fun collectAllInputs(question: List<Question>): List<QuestionAnswer> {
        val result = mutableListOf<QuestionAnswer>()
        for (part in question) {
            for (input in part.inputs) {
                // Results are flattened across all questions in order, and unanswered inputs are
                // skipped.
                answerMap[input.id]?.let {
                    result.add(it)
                }
            }
        }
        return result
    }
}
