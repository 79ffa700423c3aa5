/*
 * Registers an object with the default EventBus only if it is not already registered, so calling
 * this more than once is harmless.
 */
package com.ll100.leaf.common

import org.greenrobot.eventbus.EventBus

object ActivityInjector {
    fun inject(subscribe: Any) {
        if (!EventBus.getDefault().isRegistered(subscribe)) {
            EventBus.getDefault().register(subscribe)
        }
    }
}
