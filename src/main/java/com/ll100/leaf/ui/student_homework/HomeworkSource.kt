/*
 * Gives the student account and a homework paper, which may be null.
 */
package com.ll100.leaf.ui.student_homework

import com.ll100.leaf.model.Account
import com.ll100.leaf.model.HomeworkPaper

interface HomeworkSource {
    val student: Account
    val homeworkPaper: HomeworkPaper?
}
