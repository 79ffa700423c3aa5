/*
 * Holds the current Token in memory and offers empty hooks that subclasses can override.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Token

open class TokenHolder {

    private var stored: Token? = null

    var token: Token
        protected set(token) {
            this.stored = token
        }
        get() {
            // With nothing saved, each read returns a new default Token, so callers never get
            // null.
            return stored ?: Token()
        }

    fun saveToken(token: Token) {
        this.token = token
        // The hook runs only after the token is stored, so reading token inside onTokenChanged
        // gives the new value.
        onTokenChanged(token)
    }

    open fun runIfPresent(runnable: Runnable?) {
        runnable?.run()
    }

    protected open fun onReset() {

    }

    open fun onRefresh() {

    }

    protected open fun onTokenChanged(session: Token) {

    }
}
