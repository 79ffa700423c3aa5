/*
 * Declares an empty class with no members or behavior.
 */
package com.ll100.leaf.ui.teacher_homework

class HomeworkUiMarker {}
