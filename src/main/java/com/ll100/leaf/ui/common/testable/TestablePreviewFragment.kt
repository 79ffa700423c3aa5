/*
 * Shows the preview step before a test paper is submitted. It reads its answers and textbook from
 * the fragment arguments. The page list and partitions come from outside, before the fragment is
 * shown. On show, it counts unanswered questions into a headline and lists the pages through an
 * adapter whose items jump back to a question in the hosting activity. The submit button checks
 * the answers, may ask for confirmation, and then calls submit, which subclasses fill in.
 * finishWithAnswerSheet returns the result to the calling activity.
 */
package com.ll100.leaf.ui.common.testable

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.Button
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ApiRequest
import com.ll100.leaf.common.AudioStore
import com.ll100.leaf.common.CollectionUtils
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.Partition
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.student_homework.TestPaperActivity
import java.io.Serializable

@Version(R.layout.fragment_testable_preview)
open class TestablePreviewFragment : BaseFragment(), Testable {

    private val recycler : RecyclerView
        get() = view.findViewById(R.id.recycler)
    val submitButton: Button
        get() = view.findViewById(R.id.preview_submit_button)
    private val submitTextView: TextView
        get() = view.findViewById(R.id.preview_submit_text)
    private val recyclerView: RecyclerView
        get() = view.findViewById(R.id.recycler)

    /**
     * This is set in onViewReady from the hosting activity, which must be a TestablePageActivity
     * or the cast throws.
     */
    lateinit var testableActivity: TestablePageActivity
    private var position: Int = -1
    var questions: List<Partition> = ArrayList()
    var userInputs = HashMap<Long, QuestionAnswer>()
    lateinit var schoolbook: Textbook
    /**
     * This must be assigned before onShow, which reads it for both the count and the adapter.
     */
    lateinit var pages: List<TestPage>
    lateinit var recycleAdapter : StatPageListAdapter

    private object QuestionCounter : io.reactivex.functions.Function<TestPage, Int> {
        override fun apply(page: TestPage): Int {
            // Only entries whose isQuestion is true are counted, so other entries on a page add
            // nothing.
            return page.entries.count(PaperEntry::isQuestion)
        }
    }

    override fun onViewReady() {
        super.onViewReady()

        testableActivity = activity as TestablePageActivity
        // position falls back to 0. userInputs and schoolbook are cast without a check, so a
        // missing argument throws here.
        position = arguments.getInt("position", 0)
        userInputs = arguments.getSerializable("userInputs") as HashMap<Long, QuestionAnswer>
        schoolbook = arguments.getSerializable("schoolbook") as Textbook

        submitButton.setOnClickListener {
            confirmSubmit()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onShow() {
        super.onShow()

        val w = countUnanswered()

        // The headline reads "you still have N questions unfinished". Only the number part is in
        // the warning colour and at 1.5 times the size.
        val formatText = SpannableStringBuilder("您还有 ")
        val countText = SpannableString(" ${w} 题 ")
        countText.setSpan(ForegroundColorSpan(ContextCompat.getColor(view.context, R.color.warning)), 0, countText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        countText.setSpan(RelativeSizeSpan(1.5f), 0, countText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val unfinishedText = SpannableString(" 未完成")
        formatText.append(countText)
        formatText.append(unfinishedText)
        submitTextView.setText(formatText)

        // The adapter is rebuilt on every show, so it picks up the latest pages and answers.
        // Tapping an item passes its question id to selectQuestion.
        recycleAdapter =
                StatPageListAdapter(pages, {selectQuestion(it)}, questions, PageStatus.PREVIEW, userInputs.values.toList())
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = recycleAdapter
    }

    private fun confirmSubmit() {
        // With no answers at all, submitting is refused with an error message.
        if (userInputs.values.isEmpty()) {
            showError("不能交白卷")
            return
        }
        val w = countUnanswered()
        // If any question is unanswered, a dialog that cannot be cancelled asks for confirmation;
        // "确定" submits and "取消" does nothing. With nothing left, it submits right away.
        if (w > 0) {
            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(false)
            builder.setTitle("是否提交")
            builder.setMessage("您还有 $w 题没有完成")
            builder.setPositiveButton("确定") { _, _ -> submit() }
            builder.setNegativeButton("取消", EmptyClickListener)
            userBaseActivity.showBuilderDialog(builder)
        } else {
            submit()
        }
    }

    private fun countUnanswered(): Int {
        // Answers are grouped by questionId, so a question with several answered inputs counts
        // once. For example, question entries totalling 5 over the pages, with answers for
        // questions 10, 10 and 11, give 5 - 2 = 3.
        val doneQuestions = userInputs.values.groupBy { it.questionId }
        val sumAnswered = doneQuestions.size
        return CollectionUtils.sumBy(pages, QuestionCounter) - sumAnswered
    }

    fun showError(message: String) {
        userBaseActivity.showAlert(message)
    }

    fun showException(error: Throwable) {
        userBaseActivity.alertError(error)
    }

    fun showToast(message: String) {
        userBaseActivity.showProgress(message)
    }

    fun <T> sendRequest(request: ApiRequest<T>): io.reactivex.Observable<T> {
        return userBaseActivity.executeRequest(request)
    }

    /**
     * This does nothing here; subclasses supply the actual submission.
     */
    open fun submit() {
    }

    open fun finishWithAnswerSheet(answerSheet: PaperSubmission, saveAnswers: Boolean) {
        userBaseActivity.dismissDialog()

        // When saveAnswers is true, the local recording of every answer that has an answerAudioUrl
        // is deleted through AudioStore.
        if (saveAnswers) {
            userInputs.values.forEach { item -> item.answerAudioUrl?.let { AudioStore.deleteFile(it) } }
        }

        val intent = Intent()
        // The caller gets RESULT_SUBMITTED with the answer sheet and its spentTime, and then this
        // activity finishes.
        intent.putExtra("answerSheet", answerSheet as Serializable)
        intent.putExtra("spentTime", answerSheet.spentTime as Serializable)
        activity.setResult(TestPaperActivity.RESULT_SUBMITTED, intent)
        activity.finish()
    }

    private object EmptyClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    fun selectQuestion(questionId: Long) {
        testableActivity.selectEntryById(questionId)
    }

    val testableId: Long
        get() = testableActivity.spentTime!!
}
