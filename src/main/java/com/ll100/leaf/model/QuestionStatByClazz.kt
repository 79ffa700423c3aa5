/*
 * A serializable pair of schoolbook and class; both are lateinit, so reading either before it is
 * set throws.
 */
package com.ll100.leaf.model

import java.io.Serializable

/**
 * A class's errorbag statistics in one schoolbook, as the teacher's errorbag screen is opened with.
 */
class QuestionStatByClazz : Serializable {
    lateinit var schoolbook: Textbook
    lateinit var clazz: Grade2
}
