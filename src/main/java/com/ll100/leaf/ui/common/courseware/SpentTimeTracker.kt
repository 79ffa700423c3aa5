/*
 * Gives an implementer a one-second tick on the main thread. startSpentTimeTimer stores the
 * subscription in spentTimeInterval. Each tick passes the interval's counter to setSpentTime and
 * then calls onSpentTimeTick, and stopSpentTimeTimer disposes the subscription.
 */
package com.ll100.leaf.ui.common.courseware

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

interface SpentTimeTracker {
  var spentTimeInterval: Disposable?
  fun onSpentTimeTick()
  fun setSpentTime(spentTime: Long?)

  fun startSpentTimeTimer() {
    // Emits the elapsed seconds on the main thread; errors are ignored
    spentTimeInterval = io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ spentTime ->
          setSpentTime(spentTime)
          onSpentTimeTick()
        }, {})
  }

  fun stopSpentTimeTimer() {
    spentTimeInterval?.dispose()
  }
}
