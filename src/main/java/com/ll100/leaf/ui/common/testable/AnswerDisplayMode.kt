/*
 * Memberless marker type; ShowAnswerOption implements it to carry one flag.
 */
package com.ll100.leaf.ui.common.testable

interface AnswerDisplayMode {
}
