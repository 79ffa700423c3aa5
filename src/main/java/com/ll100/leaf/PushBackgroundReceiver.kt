/*
 * Reads the push payload as JSON from the extra and refreshes the stored account only for the
 * user_refresh event.
 */
package com.ll100.leaf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ll100.leaf.client.AccountRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * Takes the app's background pushes (LaunchActivity sends one at start): on "user_refresh" the account is fetched
 * again and stored.
 */
class PushBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra parses as an empty object whose event is empty, so the method returns;
        // text that isn't JSON makes the constructor throw.
        val data = JSONObject(intent.getStringExtra("com.avos.avoscloud.Data") ?: "{}")
        if (data.optString("event") != "user_refresh") return
        val application = context.applicationContext as MainApplication
        application.getLeafClient().invoke(AccountRequest().buildMultipartBuilder())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ application.getUserStore().updateAccount(it) }, {})
    }
}
