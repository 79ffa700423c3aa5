/*
 * Loads one page of items once and hands single items to callbacks when the page arrives.
 * scheduleCallback stores a callback with its index in the page and starts fetchPage. fetchPage
 * loads only if the page is neither loaded nor loading. Callbacks fire when the load succeeds or
 * when the timer ends after loading, both observed on the main thread.
 */
package com.ll100.leaf.core

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import java.util.Collections
import java.util.concurrent.TimeUnit

class PageLoader<T>(
  private val pageNumber: Int,
  private val pageSize: Int,
  private val dataLoader: BiFunction<Int, Int, Observable<ArrayList<T>>>
) {
  private var items: List<T>? = null
  /**
   * Keyed by callback, so registering the same lambda twice keeps only its latest index.
   */
  private var pendingCallbacks: MutableMap<(T) -> Unit, Int> = Collections.synchronizedMap(HashMap())
  private var loading: Boolean = false

  fun scheduleCallback(i: Int, l: Long, callback: (T) -> Unit) {
    pendingCallbacks.put(callback, i)
    fetchPage()
    // The timer is a second chance to notify; if the page is still missing then, the callback
    // waits for onPageLoaded.
    Observable.timer(l, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer<Long> { notifyPendingCallbacks() }, ScheduleErrorIgnorer)
  }

  fun fetchPage() {
    if (isLoaded()) return
    // Stops a second request while one is in flight; a failed load clears loading so the page
    // can be requested again.
    if (loading) return

    loading = true
    dataLoader.apply(pageNumber, pageSize)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer<ArrayList<T>> { onPageLoaded(it) }, Consumer<Throwable> {
        loading = false
        LoadErrorIgnorer.accept(it)
      })
  }

  fun onPageLoaded(data: List<T>) {
    loading = false
    items = data
    notifyPendingCallbacks()
  }

  fun isLoaded(): Boolean {
    return items != null
  }

  private fun notifyPendingCallbacks() {
    if (!isLoaded()) return

    // The map is swapped before iterating, so callbacks added during delivery wait for a later
    // notify; an index past the loaded list is dropped without a call.
    val callbacks = pendingCallbacks
    pendingCallbacks = Collections.synchronizedMap(HashMap())
    for (callback in callbacks.keys) {
      val cardIndex = callbacks[callback]
      val card = items!!.getOrNull(cardIndex!!)
      if (card != null) {
        callback(card)
      }
    }
    callbacks.clear()
  }

  private object ScheduleErrorIgnorer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
  }

  private object LoadErrorIgnorer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
  }

}
