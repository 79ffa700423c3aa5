/*
 * Tracks completion of the current homework through a HomeworkSource. It reports the homework
 * finished only when a paper exists and says it is finished. Finishing lowers the student's
 * unfinished count and posts events on the default EventBus.
 */
package com.ll100.leaf.ui.student_homework

import com.ll100.leaf.ui.common.account.AccountEvent
import org.greenrobot.eventbus.EventBus

class HomeworkFinisher(private val provider: HomeworkSource) {
    fun isHomeworkFinished(): Boolean {
        val homeworkPaper = provider.homeworkPaper
        return homeworkPaper != null && homeworkPaper.isFinished()
    }

    fun isHomeworkUnfinished(): Boolean {
        return !isHomeworkFinished()
    }

    fun finishHomework() {
        val homeworkPaper = provider.homeworkPaper

        decrementUnfinishedCount()

        EventBus.getDefault().post(homeworkPaper)
    }

    fun decrementUnfinishedCount() {
        val account = provider.student

        var unfinishedHomeworksCount = account.studentExtra!!.unfinishedHomeworksCount
        // The count is clamped at zero. For example, 0 stays 0 and 3 becomes 2.
        if (unfinishedHomeworksCount > 0) {
            unfinishedHomeworksCount--
        }

        account.studentExtra!!.unfinishedHomeworksCount = unfinishedHomeworksCount
        EventBus.getDefault().post(AccountEvent())
    }
}
