/*
 * By default the enabled stream emits true once and then completes.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.Observable

interface Testable {
  fun enabledStream(): Observable<Boolean> {
    return Observable.just(true)
  }
}
