/*
 * Opens an exam either to take it or to review a finished one, chosen by isTesting. When testing,
 * generateExam waits until the server reports the quiz is no longer pending, then passes its paper
 * entries to loadEntries; otherwise the stored entries load at once. In review mode only,
 * createPresenter fills the answer sheet from the saved answers and turns on answers, auto-advance
 * and playback.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.client.ExamRequest
import com.ll100.leaf.client.RetryLaterException
import com.ll100.leaf.common.putInto
import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.QuestionAnswer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class ExamPageActivity : TestablePageActivity() {
    lateinit var exam: Exam

    override fun setupViews() {
        // The exam extra is required; if it is missing, this line throws.
        exam = getIntentExtra<Exam>("exam")!!
        if (isTesting) {
            generateExam(exam)
        } else {
            loadEntries(exam.quiz.testPaperEntries)
        }
        setToolbarTitle(exam.headingTitle)
    }

    override fun createPresenter(entries: List<PaperEntry>) {
        super.createPresenter(entries)

        if (!isTesting) {
            // 将已经作答的内容都放到答题卡
            presenter.answerMap = exam.quiz.answerInputs.fold(HashMap<Long, QuestionAnswer>()) { memo, answer -> memo.putInto(answer.questionInputId, answer) }
            interpretation?.build()
            presenter.currentPage = interpretation
            // Exam 模式显示答案
            presenter.showAnswers = true
            // Exam 模式自动跳转
            presenter.autoAdvance = true
            // 答卷开始计时
            presenter.isPlaying = true
        }
    }

    private fun generateExam(exam: Exam) {
        showProgress("正在生成题目...")
        // 试卷已生成则直接使用，否则等待 10 秒后再请求
        Observable.just(exam)
            .filter { it.quiz.status != "pending" }
            .concatWith(Observable.empty<Exam>().delay(10, TimeUnit.SECONDS))
            .concatWith(executeRequest(ExamRequest().apply { buildMultipartBuilder().setExam(exam) })
                .flatMap { if (it.quiz.status == "pending") Observable.error<Exam>(RetryLaterException("试卷尚未生成")) else Observable.just(it) }
                // 试卷尚未生成时每 5 秒重试，累计 10 次后放弃
                .retryWhen { errors ->
                    errors.flatMap { error ->
                        if (error is RetryLaterException) Observable.just(error).delaySubscription(5, TimeUnit.SECONDS) else Observable.error<RetryLaterException>(error)
                    }.scan(ArrayList<Throwable>()) { list, error ->
                        list.add(error)
                        list
                    }.flatMap { times ->
                        if (times.size < 10) Observable.just(1) else Observable.error<Int>(times.lastOrNull())
                    }
                })
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Storing the refreshed exam means that if setupViews runs again, it reads a
                // generated quiz and the filter passes without a new request.
                intent.putExtra("exam", it)
                loadEntries(it.quiz.testPaperEntries)
                mixpanel.trackEvent("学生开始错题练习", schoolbook!!, exam)
            }, {
                alertError(it)
            })
    }
}
