/*
 * A preview-and-submit screen for a homework paper. onViewReady reads the paper, homework,
 * workathon and test paper from the activity's intent, builds pages from the paper's entries and
 * passes its partitions on as questions. submit sends the collected answers with the homework
 * paper and the time spent. A successful response goes through finishWithAnswerSheet, which
 * records a tracking event before the base class finishes.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.StudentAnswerSheetSubmitRequest
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Workathon
import timber.log.Timber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

@Version(R.layout.fragment_testable_preview)
open class HomeworkSubmitFragment: TestablePreviewFragment() {
    /**
     * These four are set only in onViewReady, so reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var homeworkPaper: HomeworkPaper
    lateinit var homework: TextbookCourseware
    lateinit var workathon: Workathon
    lateinit var testPaper: Paper

    override fun onViewReady() {
        super.onViewReady()
        // Every extra must be present and of the cast type, or this throws a cast error before any
        // page is built.
        homeworkPaper = activity.intent.getSerializableExtra("homeworkPaper") as HomeworkPaper
        homework = activity.intent.getSerializableExtra("homework") as TextbookCourseware
        workathon = activity.intent.getSerializableExtra("workathon") as Workathon
        testPaper = activity.intent.getSerializableExtra("testPaper") as Paper

        val merger = QuestionPageMerger(true)
        // Entries are merged into pages before setPages; setQuestions then takes the partitions
        // separately.
        val entryPages = merger.buildSections(testPaper.entries).buildPages()
        pages = entryPages
        questions = testPaper.partitions

        Timber.d("Homework: %s", homework.id)
    }

    override fun submit() {
        // Disabled to block a second submit while the request runs; re-enabled in the callback
        // below.
        submitButton.isEnabled = false
        showToast("正在提交答案")
        val studentAnswerSheetSubmitRequest = StudentAnswerSheetSubmitRequest()
        val multipartBuilder = studentAnswerSheetSubmitRequest.buildMultipartBuilder()
        // The body is built from the homework paper, testableId for the spent time, and a new list
        // of userInputs' values, so entries added to the map later are not in this request.
        multipartBuilder
            .homeworkPaper(homeworkPaper)
            .setSpentTime(testableId)
            .addAnswerInputs(userInputs.values.toMutableList())

        // The response is observed on the main thread, so both the success handler and the error
        // handler may touch views.
        sendRequest(studentAnswerSheetSubmitRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                // Runs on the main thread once the request finishes, so the button comes back
                // after both success and error.
                submitButton.isEnabled = true
            }
            .subscribe(Consumer {
                finishWithAnswerSheet(it, true)
            }, Consumer {
                showException(it)
            })
    }

    override fun finishWithAnswerSheet(answerSheet: PaperSubmission, withTrack: Boolean) {
        // The event is tracked here, and super is always called with withTrack true, whatever the
        // argument.
        testableActivity.mixpanel.trackEvent("学生完成作业练习", testPaper, answerSheet, workathon, homework)
        super.finishWithAnswerSheet(answerSheet, true)
    }
}
