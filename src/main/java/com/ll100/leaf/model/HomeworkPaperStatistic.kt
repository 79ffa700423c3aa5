/*
 * Per-homework counts of finished and checked papers, both zero by default.
 */
package com.ll100.leaf.model

class HomeworkPaperStatistic : Entity() {
    var homeworkId: Long = 0
    var checkedHomeworkPapersCount: Int = 0
    var finishedHomeworkPapersCount: Int = 0
}
