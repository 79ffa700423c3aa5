/*
 * Turns a flat list of paper entries into pages arranged in sections and groups, then flattens
 * them back into one ordered page list. buildSections must run first: it resets the sections and
 * sends each entry through appendEntries, where primary headings open or title sections and other
 * pages pass the skip and acceptor checks before being merged, started as a group, or split.
 * buildPages then collects the pages in order and fills the suite and question repositories and
 * the entry-to-heading map.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.SuiteRepository

open class PageBuilder {
    val suiteRegistry = SuiteRepository()
    val suitePageRepo = SuitePageRepository()
    val questionPageRepo = QuestionPageRepo()
    var sectionHeadings: MutableMap<Long, EntryPreview?> = hashMapOf()
        private set

    lateinit var sections: MutableList<Section>
    /**
     * Given a new page and the current last group, returns whether the page starts a new group; it
     * must be set before a section gets its second page, unless tryMergeIntoGroup takes that page.
     */
    lateinit var groupSplitter: (TestPage, List<TestPage>) -> Boolean
    var pageAcceptor: (TestPage, Section) -> Boolean = { page, section -> true }

    /**
     * The heading type is checked before isQuestion, so a heading entry always becomes an
     * EntryPreview; anything unmatched becomes an EntryPage.
     */
    fun createPage(entry: PaperEntry): TestPage {
        return when {
            entry.type == EntryType.heading -> EntryPreview(entry)
            entry.isQuestion -> QuestionPage.createPage(entry)
            entry.type == EntryType.suite -> SuitePage(entry)
            else -> EntryPage(entry)
        }
    }

    fun buildSections(entries: List<PaperEntry>): PageBuilder {
        // Resets to one empty section, so a second call discards earlier sections.
        sections = arrayListOf(newSection())
        appendEntries(entries)
        return this
    }

    fun newSection(): Section {
        return Section()
    }

    fun appendEntries(entries: List<PaperEntry>) {
        for (entry in entries) {
            val section = sections.last()

            if (entry.type == EntryType.suite) {
                // Suites are registered even if their page is later skipped or rejected; a suite
                // entry with a null suite throws here.
                suiteRegistry.addItem(entry.suite!!)
            }

            if (entry.isPrimaryHeading) {
                // The first primary heading titles the current section even if pages were already
                // added to it; later ones open a new section.
                if (section.heading == null) {
                    section.heading = TextPageItem(entry)
                } else {
                    val newSection = newSection()
                    newSection.heading = TextPageItem(entry)
                    sections.add(newSection)
                }
            } else {
                appendEntry(entry, section)
            }
        }
    }

    fun appendEntry(entry: PaperEntry, section: Section) {
        val pg = createPage(entry)
        // pages that ask to be skipped are not added to the section
        if (pg.shouldSkip()) return

        appendPageIfAccepted(pg, section)
    }

    fun appendPageIfAccepted(page: TestPage, section: Section) {
        if (!pageAcceptor(page, section)) {
            return
        }

        val lastGroup = section.groups.lastOrNull()
        if (lastGroup == null) {
            appendPageAsGroup(page, section)
            return
        }

        if (tryMergeIntoGroup(page, section)) return

        appendPageBySplitter(page, section)
    }

    /**
     * Hook for subclasses; the base version never merges, so every page after the first goes to
     * the splitter.
     */
    open fun tryMergeIntoGroup(page: TestPage, section: Section): Boolean = false

    fun appendPageBySplitter(page: TestPage, section: Section) {
        val lastGroup = section
            .groups
            .last()

        if (groupSplitter(page, lastGroup)) {
            section.appendGroup(page)
        } else {
            section.appendPageToLastGroup(page)
        }
    }

    fun buildPages(filter: (List<TestPage>) -> Boolean = { true }): MutableList<TestPage> {
        val coll = mutableListOf<TestPage>()
        for (section in sections) {
            val groups = ArrayList<ArrayList<TestPage>>()
            for (group in section.groups) {
                if (filter(group)) {
                    groups.add(group)
                }
            }

            // a section is kept whole as soon as one of its groups passes the filter
            if (groups.isEmpty()) continue

            if (section.heading != null) {
                collectPage(section.heading!!, coll, section)
            }

            for (group in section.groups) {
                for (pg in group) {
                    collectPage(pg, coll, section)
                }
            }
        }
        return coll
    }

    fun appendPageAsGroup(page: TestPage, section: Section) {
        var heading = section.heading
        if (heading == null) {
            section.appendGroup(page)
            return
        }

        // If the heading absorbs the page (returns true), no group is created, so the next page
        // also takes this path.
        val completed = heading.addPageItems(page)
        if (completed) return

        section.appendGroup(page)
    }

    fun collectPage(page: TestPage, pages: MutableList<TestPage>, section: Section) {
        if (page is SuitePage) {
            suitePageRepo.addItem(page)
        }
        if (page is QuestionPage) {
            questionPageRepo.addItem(page)
        }
        // Keyed by entry id, so a repeated id keeps the heading of the last section collected.
        sectionHeadings[page.entryId] = section.heading
        pages.add(page)
    }
}
