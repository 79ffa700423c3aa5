/*
 * Splits a known item count into fixed-size pages, one PageLoader each, and maps a zero-based item
 * index to its page and its position within it.
 */
package com.ll100.leaf.core

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class PagedList<T> {
  val itemAmount: Int
  private var pageSize: Int = 50

  private val pages = ArrayList<PageLoader<T>>()

  constructor(pageSize: Int, itemAmount: Int) {
    this.pageSize = pageSize
    this.itemAmount = itemAmount
  }

  fun loadPages(loader: BiFunction<Int, Int, Observable<ArrayList<T>>>) {
    for (i in 1..getPageCount()) {
      val pageStartIndex = startIndexOfPage(i)
      pages.add(PageLoader(pageStartIndex, pageSize, loader))
    }
  }

  fun isEmpty(): Boolean {
    return getItemCountClamped() == 0
  }

  /**
   * An empty list still counts one page; with pageSize 50, 100 items give 2 pages and 101 give 3.
   */
  fun getPageCount(): Int {
    return when {
      isEmpty() -> 1
      getItemCountClamped() % pageSize == 0 -> getItemCountClamped() / pageSize
      else -> (getItemCountClamped() / pageSize) + 1
    }
  }

  fun getItemCountClamped(): Int {
    return if (itemAmount > 0) itemAmount else 0
  }

  fun whenItemLoaded(i: Int, l: Long, callback: (T) -> Unit) {
    val page = pageOfItem(i)
    // With pageSize 50 and i = 120: page 3, start 100, index 20 within that page.
    val indexOfItem = i - startIndexOfPage(page)
    pages[page - 1].scheduleCallback(indexOfItem, l, callback)
  }

  fun startIndexOfPage(i: Int): Int {
    return (i - 1) * pageSize
  }

  fun pageOfItem(i: Int): Int {
    return (i / pageSize) + 1
  }
}
