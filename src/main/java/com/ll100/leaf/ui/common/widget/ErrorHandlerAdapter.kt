/*
 * Adapts a Kotlin throwable lambda into an RxJava error Consumer, forwarding each throwable
 * unchanged.
 */
package com.ll100.leaf.ui.common.widget

internal class ErrorHandlerAdapter(private val handler: ((Throwable) -> Unit)) : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(it: Throwable) {
        handler.invoke(it)
        return
    }
}
