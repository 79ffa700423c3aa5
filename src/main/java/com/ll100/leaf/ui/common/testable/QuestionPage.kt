/*
 * Holds a run of paper entries whose type and column come from the first entry's question.
 * createPage chooses a subclass from that question's type. isSamePage and prependPage let a caller
 * merge one page's entries into another page. prepareView marks the view busy depending on suite
 * pages in the repository, and accept reports the page to a listener, first as a question page,
 * then as a generic page.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import io.reactivex.Observable

open class QuestionPage(entries: MutableList<PaperEntry>) : TestPage(entries) {

  val question: Question
  open var column: Int? = null
  private val type: QuestionType

  constructor(entry: PaperEntry) : this(mutableListOf(entry))

  init {
    // Needs at least one entry, and the first must have a question. After both assignments, column
    // ends up as firstEntry.column.
    val firstEntry = entries.first()
    this.column = firstEntry.id.toInt()
    this.column = firstEntry.column
    this.question = firstEntry.question!!
    this.type = this.question.type
  }

  override fun prepareView(view: TestableBridge, suitePageRepo: SuitePageRepository) {
    super.prepareView(view, suitePageRepo)
    // True only if every question has a suiteId with at least one page in the repository. A page
    // with no question entries gives true.
    val hasAllSuite = this.questions.all { question ->
      if (question.suiteId == null) {
        return@all false
      }
      val list1 = suitePageRepo.pagesBySuiteId.findAll(question.suiteId!!)
      return@all list1.isNotEmpty()
    }
    view.setBusy(hasAllSuite)
  }

  override fun accept(visitor: PageListener) {
    visitor.onQuestionPage(this)
    visitor.onPage(this)
  }

  open fun validate(context: AnswerMapHolder, view: TestableBridge): Observable<String> {
    return Observable.just("OK")
  }

  /**
   * Rebuilt from entries on every read, skipping entries that are not questions.
   */
  val questions: List<Question>
    get() = entries.filter { it.isQuestion }.map { it.question!! }

  open fun isSamePage(page: TestPage): Boolean {
    if (page !is QuestionPage) {
      return false
    } else {
      // Needs matching types and a column on both pages. The two column values may differ.
      return this.type == page.type && this.column != null && page.column != null
    }
  }

  open fun prependPage(page: TestPage) {
    // Inserts the other page's entries ahead of this page's own, keeping their order.
    entries.addAll(0, page.entries)
  }

  companion object {
    fun createPage(entry: PaperEntry): QuestionPage {
      if (entry.question!!.type == QuestionType.input) {
        return SingleEntryItem(entry)
      } else if (entry.question!!.type == QuestionType.char) {
        return EntryView(entry)
      } else if (entry.question!!.type == QuestionType.textarea) {
        return QuestionInputsFetcher(entry)
      } else if (entry.question!!.type == QuestionType.dialog) {
        return QuestionEntryState(entry)
      } else if (entry.question!!.type == QuestionType.speech) {
        return ReviewPage(entry)
      } else {
        return QuestionPage(entry)
      }
    }
  }
}
