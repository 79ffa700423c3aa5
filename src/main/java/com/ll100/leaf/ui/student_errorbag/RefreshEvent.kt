/*
 * Empty marker event that ErrorbagTextbookFragment posts on EventBus to ask for a refresh.
 */
package com.ll100.leaf.ui.student_errorbag

class RefreshEvent {
}
