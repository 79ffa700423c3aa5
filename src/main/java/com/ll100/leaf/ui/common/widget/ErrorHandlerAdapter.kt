package com.ll100.leaf.ui.common.widget

/**
 * Passes stream errors to a Kotlin function, so a lambda can be used where a consumer is needed.
 */
internal class ErrorHandlerAdapter(private val handler: ((Throwable) -> Unit)) : io.reactivex.c.d_2<Throwable> {
    override fun a(it: Throwable) {
        handler.invoke(it)
        return
    }
}
