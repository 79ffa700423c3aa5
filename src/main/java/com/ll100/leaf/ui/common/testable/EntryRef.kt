/*
 * An answer display mode that points to an entry by id.
 */
package com.ll100.leaf.ui.common.testable

class EntryRef(val entryId: Long): AnswerDisplayMode
