/*
 * onViewReady reads the paper from the intent and builds its pages and questions the same way the
 * homework screen does. submit sends the answers with the courseware, schoolbook and spent time,
 * and passes a success to finishWithAnswerSheet with tracking on.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AnswerSheetRequest
import com.ll100.leaf.model.Paper
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The summary page of a test paper practised outside homework: submits the answers with the
 * schoolbook and the time spent.
 */
@Version(R.layout.fragment_testable_preview)
class TestPaperSubmitFragment : TestablePreviewFragment() {
    lateinit var testPaper: Paper

    override fun onViewReady() {
        super.onViewReady()
        testPaper = activity.intent.getSerializableExtra("testPaper") as Paper
        pages = QuestionPageMerger(true).buildSections(testPaper.entries).buildPages()
        questions = testPaper.partitions
    }

    override fun submit() {
        // The button stays disabled while the request runs, so a second tap cannot submit twice;
        // doAfterTerminate enables it again after success or error.
        submitButton.isEnabled = false
        showToast("正在提交答案")
        val request = AnswerSheetRequest()
        request.buildMultipartBuilder()
            .withCourseware(testPaper)
            .withSchoolbook(schoolbook)
            .withSpentTime(testableId)
            .addAnswerInputs(userInputs.values.toList())

        sendRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { submitButton.isEnabled = true }
            .subscribe({ finishWithAnswerSheet(it, true) }, { showException(it) })
    }
}
