/*
 * Lists earlier submissions for one test paper and lets the user pick one to return to the caller.
 * Once the session is ready, it reads the paper and textbook from the intent, requests the
 * matching submissions, and builds the list on the main thread. A tap puts the chosen submission
 * in the result under "answerSheet" with TestPaperActivity.VALID_RESULT_CODE and closes the
 * screen. Request errors are shown through alertError.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AnswerSheetList
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

@Version(R.layout.activity_answer_sheet_history)
class AnswerSheetListActivity : AccountActivity() {

    lateinit var testPaper: Paper
    lateinit var schoolbook: Textbook

    val recycleView: RecyclerView by bindView(R.id.answer_sheet_history_recycle)

    /**
     * Everything here runs only after the session is ready, and the superclass call comes first.
     */
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // Both extras must be present as serializable objects of these types; a missing extras
        // bundle or a missing key fails here before any request is sent.
        testPaper = intent.extras.getSerializable("testPaper") as Paper
        schoolbook = intent.extras.getSerializable("schoolbook") as Textbook
        setToolbarTitle(testPaper.name)

        val answerSheetList = AnswerSheetList()
        answerSheetList.buildMultipartBuilder().withSchoolbook(schoolbook).withTestPaper(testPaper)

        // Switching to the main thread is needed because the result touches the RecyclerView.
        executeRequest(answerSheetList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ArrayList<PaperSubmission>> {
                    override fun accept(answerSheets: ArrayList<PaperSubmission>) {
                        val answerSheetListAdapter = AnswerSheetListAdapter(answerSheets, testPaper, this@AnswerSheetListActivity, { answerSheet->
                            val intent = Intent()
                            intent.putExtra("answerSheet", answerSheet)
                            this@AnswerSheetListActivity.setResult(TestPaperActivity.VALID_RESULT_CODE, intent)
                            this@AnswerSheetListActivity.finish()
                        })
                        recycleView.adapter = answerSheetListAdapter
                        recycleView.layoutManager = LinearLayoutManager(this@AnswerSheetListActivity)
                    }
                }, Consumer<Throwable> { alertError(it) })


    }
}
