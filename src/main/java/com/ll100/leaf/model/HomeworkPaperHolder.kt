/*
 * Entity carrying an optional homework paper, null until one is assigned.
 */
package com.ll100.leaf.model

class HomeworkPaperHolder : Entity() {
    var homeworkPaper: HomeworkPaper? = null
}
