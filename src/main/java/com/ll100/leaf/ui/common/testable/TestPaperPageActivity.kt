/*
 * Testable page for one paper. setupViews reads the paper and an optional submission from the
 * intent, loads the entries and sets the title. createPresenter then chooses the state: when not
 * testing, a finished state built from the submission's interpretation and inputs, which are null
 * if no submission was passed. When testing, the paper can be answered only if a preview fragment
 * class exists; otherwise a previewed state is used with a reminder. A submitted result from a
 * child activity is passed on to this activity's caller.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Intent
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.ui.student_homework.TestPaperActivity
import timber.log.Timber

class TestPaperPageActivity : TestablePageActivity() {
    lateinit var testPaper: Paper
    private var answerSheet: PaperSubmission? = null

    override fun setupViews() {
        // testPaper is required, and !! throws if it is absent, while answerSheet may be null.
        testPaper = getIntentExtra<Paper>("testPaper")!!
        answerSheet = getIntentExtra<PaperSubmission>("answerSheet")
        Timber.d("TestPaper: %s", testPaper.id)

        loadEntries(testPaper.entries)

        setToolbarTitle(testPaper.name)
    }

    override fun createPresenter(entries: List<PaperEntry>) {
        super.createPresenter(entries)

        val testableState: TestableState =
        if (!isTesting) {
            TestablePageFactory.createFinished(entries, answerSheet?.interpretation, answerSheet?.userInputs, this)
        } else {
            if (previewFragmentClass != null) {
                TestablePageFactory.createBasic(entries, null, null, this)
            } else {
                // Without a preview fragment the paper can only be viewed, not answered
                setRemindString("当前为预览模式, 无法答题.")
                TestablePageFactory.createPreviewed(entries, null, null, this)
            }
        }

        presenter = testableState
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == TestPaperActivity.RESULT_SUBMITTED) {
            // On RESULT_SUBMITTED, data and its extras must be present; the submission and spent
            // time are copied into a new result intent.
            val answerSheet = data!!.extras.getSerializable("answerSheet") as PaperSubmission
            val spentTime = data.extras.getLong("spentTime")
            val resultIntent = Intent()
            resultIntent.putExtra("answerSheet", answerSheet)
            resultIntent.putExtra("spentTime", spentTime)
            setResult(TestPaperActivity.RESULT_SUBMITTED, resultIntent)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
