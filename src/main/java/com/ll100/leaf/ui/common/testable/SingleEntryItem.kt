/*
 * A question page made from a single paper entry.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry

open class SingleEntryItem(entry: PaperEntry): QuestionPage(entry)
