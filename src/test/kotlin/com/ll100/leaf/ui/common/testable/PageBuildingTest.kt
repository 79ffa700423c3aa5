/*
 * Checks how PageMerger and QuestionPageMerger turn one flat list of paper entries into sections
 * and pages, comparing each page's class name with its entry ids. The first test also checks the
 * suite registry, the suite page repository, the heading each question falls under, and the flags
 * a page sets on a bridge when prepared. The second checks the question-only merger with and
 * without joining runs of questions, and with a group filter.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.SuiteType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import io.reactivex.Observable
import org.junit.Test

class PageBuildingTest {
    private fun entry(id: Long, type: EntryType, level: Int? = null) = PaperEntry().apply { this.id = id; this.type = type; this.level = level }

    private fun suite(id: Long, kind: SuiteType, hidden: Boolean = false) = entry(id, EntryType.suite).apply {
        suite = Suite().apply { this.id = id; this.type = kind; this.hide = hidden; mediaType = MediaType2.audio }
    }

    /**
     * column groups blanks: in the paper, entries 8 and 9 share column 1 under cloze suite 7.
     */
    private fun question(id: Long, kind: QuestionType, column: Int? = null, suiteId: Long? = null) = entry(id, EntryType.question).apply {
        this.column = column
        question = Question().apply { this.id = id; this.type = kind; this.suiteId = suiteId }
    }

    /** A paper with a listening part (suite and two questions), a cloze part (two blanks in one column) and a read-aloud question. */
    private val paper = listOf(
            entry(1, EntryType.heading, 2), entry(2, EntryType.text), suite(3, SuiteType.normal),
            question(4, QuestionType.select, suiteId = 3), question(5, QuestionType.select, suiteId = 3),
            entry(6, EntryType.heading, 2), suite(7, SuiteType.cloze), question(8, QuestionType.input, 1, 7), question(9, QuestionType.input, 1, 7),
            suite(10, SuiteType.normal, hidden = true), question(11, QuestionType.speech, suiteId = 10))

    /**
     * setBusy's value is reported as the suite button and setVisible's as the preview button. A
     * null means the page never set that flag, and every script gets "OK".
     */
    private fun buttons(page: TestPage, repository: SuitePageRepository): String {
        var suiteButton: Boolean? = null
        var previewButton: Boolean? = null
        page.prepareView(object : TestableBridge {
            override fun setBusy(busy: Boolean) { suiteButton = busy }
            override fun setVisible(visible: Boolean) { previewButton = visible }
            override fun runScript(script: String, args: List<Map<String, Any?>>) = Observable.just("OK")
        }, repository)
        return "suite button $suiteButton, preview button $previewButton"
    }

    /**
     * Example: a TextPageItem holding entries 1 and 2 gives "TextPageItem[1, 2]".
     */
    private fun shape(pages: List<TestPage>) = pages.map { it.javaClass.simpleName + it.entries.map { e -> e.id } }

    @Test
    fun thePagesShownJoinHeadingsTextsClozeSuitesAndSameColumnBlanksAndSkipHiddenSuites() {
        val builder = PageMerger()
        // Heading 1 and text 2 share a page. Normal suite 3 gets its own page, then one page per
        // question. Cloze suite 7 takes blanks 8 and 9 into one item, and hidden suite 10 gets no
        // page, though its question 11 does.
        val pages = builder.buildSections(paper).buildPages()
        assertEquals(listOf("TextPageItem[1, 2]", "SuitePage[3]", "QuestionPage[4]", "QuestionPage[5]", "TextPageItem[6]",
                "SingleEntryItem[7, 8, 9]", "ReviewPage[11]"), shape(pages))
        // The hidden suite is still registered by id, though it has no page.
        assertNotNull(builder.suiteRegistry.idIndex.findLast(10))
        assertEquals(listOf(3L), builder.suitePageRepo.pagesBySuiteId.findAll(3).map { it.suite.id })
        assertTrue(builder.suitePageRepo.pagesBySuiteId.findAll(7).isEmpty())
        // Each question falls under the nearest heading above it: 11 under 6, and 4 under 1.
        assertEquals(6L, builder.sectionHeadings[11]!!.entryId)
        assertEquals(1L, builder.sectionHeadings[4]!!.entryId)
        // pages[2], pages[6] and pages[1] are question 4, question 11 and suite 3.
        assertEquals(listOf("suite button true, preview button false", "suite button false, preview button false", "suite button false, preview button true"),
                listOf(pages[2], pages[6], pages[1]).map { buttons(it, builder.suitePageRepo) })
    }

    @Test
    fun theAnswerSheetListsQuestionsOnlyCombiningTheRunsOfQuestionsWhenAsked() {
        // Text 2 and the suites drop out. Questions 4 and 5 join into one page, and 8, 9 and 11
        // into one ReviewPage.
        assertEquals(listOf("TextPageItem[1]", "QuestionPage[4, 5]", "TextPageItem[6]", "ReviewPage[8, 9, 11]"),
                shape(QuestionPageMerger(true).buildSections(paper).buildPages()))
        val separate = QuestionPageMerger(false).buildSections(paper + entry(12, EntryType.heading, 3) + question(13, QuestionType.boolean))
        assertEquals(listOf("TextPageItem[1]", "QuestionPage[4]", "QuestionPage[5]", "TextPageItem[6]", "SingleEntryItem[8]",
                "SingleEntryItem[9]", "ReviewPage[11]", "EntryPreview[12]", "QuestionPage[13]"), shape(separate.buildPages()))
        // sections[1] is the part under heading 6; its first group keeps 8, 9 and 11 apart.
        assertEquals(listOf(listOf(8L), listOf(9L), listOf(11L)), separate.sections[1].groups[0].map { it.entries.map { e -> e.id } })
        assertEquals(listOf("TextPageItem[6]", "SingleEntryItem[8]", "SingleEntryItem[9]", "ReviewPage[11]", "EntryPreview[12]", "QuestionPage[13]"),
                shape(separate.buildPages { group -> group.any { it is EntryPreview } }))
    }
}
