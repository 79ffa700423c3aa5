package com.ll100.leaf.client

import com.ll100.leaf.model.Token

open class TokenHolder {

    private var token: Token? = null

    protected fun setToken(token: Token?) {
        this.token = token
    }

    fun getToken(): Token {
        // Never returns null; with no token stored it hands back a fresh empty Token.
        return token ?: Token()
    }

    /**
     * Unlike setToken, this also notifies onTokenChanged subclasses.
     */
    fun updateToken(token: Token) {
        this.token = token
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
