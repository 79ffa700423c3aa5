/*
 * Question kinds; the constant names are lowercase, so name() returns them as written.
 */
package com.ll100.leaf.model

enum class QuestionType {
    textarea,
    select,
    dialog,
    input,
    speech,
    boolean,
    char
}
