/*
 * Lets callers toggle busy and visibility and run scripts that return Observable strings.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.Observable

interface TestableBridge {
    fun setBusy(busy: Boolean)
    fun setVisible(visible: Boolean)

    fun runScript(script: String, args: List<Map<String, Any?>>): Observable<String>
}
