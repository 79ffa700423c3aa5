/*
 * Opens a link through Anko's browse; a link starting with "://" is first prefixed with the app's
 * scheme string resource.
 */
package com.ll100.leaf.common

import android.content.Context
import com.ll100.bang_chinese.R
import org.jetbrains.anko.browse

class LinkOpener {
    companion object {
        fun openUrl(context: Context, urlString: String) {
            var url = urlString

            // 如果没有指定 scheme ，默认使用 app 的
            if (url.startsWith("://")) {
                url = context.getString(R.string.url_scheme_prefix) + url
            }

            context.browse(url)
        }
    }
}
