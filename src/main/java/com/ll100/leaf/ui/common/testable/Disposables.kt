/*
 * An extension that registers a Disposable in a CompositeDisposable and returns that same
 * Disposable, so the call can end a subscription chain.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Adds the subscription to the container, so clearing the container ends it.
 */
fun Disposable.addTo(disposables: CompositeDisposable): Disposable {
    disposables.add(this)
    return this
}
