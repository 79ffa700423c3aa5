/*
 * Empty marker class with no members or behaviour.
 */
package com.ll100.leaf.ui.student_homework

class HomeworkSpeakableMarker
