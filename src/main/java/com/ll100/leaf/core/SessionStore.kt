/*
 * Persists the TokenHolder's session token as JSON in SharedPreferences and restores it lazily the
 * first time runIfPresent is called.
 */
package com.ll100.leaf.core

import android.content.SharedPreferences
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.model.Token

class SessionStore(private val sharedPreferences: SharedPreferences) : TokenHolder() {

    private var restored = false

    companion object {
        private val SESSION_TOKEN_KEY = "session_access_token"
    }

    override fun onReset() {
        // A missing or empty stored value leaves token as it was.
        val tokenData = sharedPreferences.getString(SESSION_TOKEN_KEY, "")
        if (tokenData.isNullOrEmpty()) {
            return
        }

        token = JsonUtil.fromJson(tokenData, Token::class.java)
    }

    override fun onTokenChanged(session: Token) {
        val edit = sharedPreferences.edit()
        edit.putString(SESSION_TOKEN_KEY, JsonUtil.toJson2(session, Token::class.java))
        edit.apply()
    }

    /**
     * Only the stored copy is removed, and this method leaves the in-memory token unchanged.
     */
    override fun onRefresh() {
        val edit = sharedPreferences.edit()
        edit.remove(SESSION_TOKEN_KEY)
        edit.apply()
    }

    override fun runIfPresent(runnable: Runnable?) {
        // restored is set after onReset, so later calls skip the preference read even when nothing
        // was stored.
        if (!restored) {
            onReset()
            restored = true
        }
        super.runIfPresent(runnable)
    }
}
