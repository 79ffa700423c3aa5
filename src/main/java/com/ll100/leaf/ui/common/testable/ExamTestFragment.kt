/*
 * Preview fragment for an exam quiz. onViewReady reads the Exam from the host activity's intent
 * and builds the fragment's pages from its test paper entries. submit uploads all collected user
 * inputs. On success it opens ExamResultActivity with the exam, schoolbook, pages and testableId,
 * then finishes the host activity.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.ExamQuizRequest
import com.ll100.leaf.model.Exam
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivity

class ExamTestFragment : TestablePreviewFragment() {

    /**
     * Starts at -1 and changes only through setPosition.
     */
    private var position = -1
    lateinit var exam: Exam

    fun setPosition(position: Int) {
        this.position = position
    }

    override fun onViewReady() {
        super.onViewReady()

        val intent = activity.intent

        // The cast fails if the "exam" extra is missing or holds another type.
        exam = intent.getSerializableExtra("exam") as Exam

        // Entries are grouped into sections by a merger built with true. buildPages then turns
        // those sections into the pages the preview shows.
        val entries = QuestionPageMerger(true).buildSections(exam.quiz.testPaperEntries)

        val pages = entries.buildPages()

        this.pages = pages
    }

    override fun submit() {
        // Disabling the button blocks a second submit while the request is in flight.
        // doAfterTerminate turns it back on after either success or error.
        submitButton.isEnabled = false

        showToast("正在提交答案")

        val examAnswerRequest = ExamQuizRequest()

        examAnswerRequest
            .buildMultipartBuilder()
            .setExam(exam)
            .uploadAnswerInputs(userInputs.values.toList())

        sendRequest(examAnswerRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(Action { submitButton.isEnabled = true })
            .subscribe(Consumer<Exam> {
                showResult(it)
            }, Consumer {
                showException(it)
            })
    }

    fun showResult(exam: Exam) {
        testableActivity.dismissDialog()
        testableActivity.mixpanel.track("学生完成错题练习", schoolbook, exam)

        startActivity<ExamResultActivity>(
            "exam" to exam,
            "schoolbook" to schoolbook,
            "pages" to pages,
            "time" to testableId
        )

        // The host is finished after the result activity is started, so going back does not return
        // to the answered quiz.
        testableActivity.finish()
    }
}
