/*
 * Loads three things in parallel: the homework's papers, the workathon's participants and, only
 * for a test paper, its detail. It then builds a pager of two or three tabs from them. The check
 * button works in one of two ways. For a test paper it opens CheckTestPaperActivity for a result,
 * and a return with resultCode 201 leads to markChecked. For any other courseware it calls
 * markChecked directly. markChecked asks for confirmation, sends the check request and reloads
 * through refresh.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.HomeworkPapersRequest
import com.ll100.leaf.client.TeacherHomeworkPapersCheckRequest
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.client.WorkathonersRequest
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * One homework of a workathon: its students' papers, its details and, for a test paper, the
 * statistics by question. The menu button checks the homework; a test paper is first graded in
 * CheckTestPaperActivity.
 */
@Version(R.layout.activity_homework_main)
class HomeworkMainActivity : AccountActivity() {

    val tabLayout: TabLayout by bindView(R.id.homework_main_tab_layout)
    val viewPager: ViewPager by bindView(R.id.homework_main_view_pager)

    lateinit var workathon: Workathon
    lateinit var homework: TextbookCourseware
    /**
     * Replaced as a whole on each refresh. Fragments receive them when they are created.
     */
    private var homeworkPapers = ArrayList<HomeworkPaper>()
    private var workathoners = ArrayList<WorkathonParticipation>()
    private var testPaper: Paper? = null

    companion object {
        /**
         * Request code for CheckTestPaperActivity. The companion resultCode is the one that
         * triggers markChecked on return.
         */
        val requestCode = 200
        val resultCode = 201
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        workathon = intent.getSerializableExtra("workathon") as Workathon
        homework = intent.getSerializableExtra("homework") as TextbookCourseware
        setToolbarTitle(homework.courseware.name)
        setMenuButton("批改", View.OnClickListener { checkHomework() })
        refresh()
    }

    fun refresh() {
        showProgress("正在加载数据...")
        // zip needs every source to emit. fetchTestPaper emits an empty list for a non-test paper,
        // so the zip still completes. Wrapping the paper in a list avoids a null emission, which
        // RxJava 2 does not allow.
        Observable.zip(fetchHomeworkPapers(), fetchWorkathoners(), fetchTestPaper(),
                Function3 { papers: ArrayList<HomeworkPaper>, participations: ArrayList<WorkathonParticipation>, paper: List<Paper> ->
                    homeworkPapers = papers
                    workathoners = participations
                    // Null unless the homework is a test paper, which limits the pager to two
                    // tabs.
                    testPaper = paper.firstOrNull()
                    "OK"
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissDialog()
                    // A new adapter recreates the fragments with the freshly loaded lists.
                    viewPager.adapter = HomeworkPagerAdapter(fragmentManager)
                    tabLayout.setupWithViewPager(viewPager)
                }, {
                    // Any failing load closes the screen.
                    alertErrorThenFinish(it)
                })
    }

    private fun fetchHomeworkPapers(): Observable<ArrayList<HomeworkPaper>> {
        val request = HomeworkPapersRequest()
        request.prepare().withHomework(homework)
        return executeRequest(request)
    }

    private fun fetchWorkathoners(): Observable<ArrayList<WorkathonParticipation>> {
        val request = WorkathonersRequest()
        request.prepare().withWorkathon(workathon)
        return executeRequest(request)
    }

    private fun fetchTestPaper(): Observable<List<Paper>> {
        if (!homework.courseware.isTestPaper) {
            // Emits at once, so the zip does not wait for a request.
            return Observable.just(listOf())
        }
        val request = TestPaperDetail()
        request.buildMultipartBuilder().withHomework(homework).withPartition(homework)
        return executeRequest(request).map { listOf(it) }
    }

    private fun checkHomework() {
        if (homework.courseware.isTestPaper) {
            // Passes the participants as they were at the last refresh.
            startActivityForResult(intentFor<CheckTestPaperActivity>("homework" to homework, "workathoners" to workathoners), requestCode)
        } else {
            markChecked()
        }
    }

    // Marks the finished papers checked once the teacher confirms, then reloads either way
    private fun markChecked() {
        confirmDialog("提示", "是否将已完成的作业标记为已批改", "确定", "取消")
                .flatMap {
                    val request = TeacherHomeworkPapersCheckRequest()
                    request.buildMultipartBuilder().homework(homework)
                    // Runs only when the confirmation emits. A failing request goes to alertError,
                    // while refresh runs from the stream's completion.
                    executeRequest(request)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { alertError(it) }, { refresh() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is compared, so any started screen returning 201 leads to
        // markChecked.
        if (resultCode == HomeworkMainActivity.resultCode) {
            markChecked()
        }
    }

    inner class HomeworkPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val titles = arrayOf("完成情况", "作业详情", "答题统计")

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> HomeworkInfoFragment.newInstance(homework, workathon, homeworkPapers, workathoners, testPaper)
                // Tab 2 uses testPaper!!, which is why getCount offers it only when a paper was
                // loaded.
                1 -> HomeworkDetailFragment.newInstance(homework, workathon, homeworkPapers, workathoners, testPaper)
                else -> HomeworkDetailFragment2.newInstance(homework, workathoners, testPaper!!)
            }
        }

        // The statistics by question exist only for a test paper
        override fun getCount(): Int {
            return if (testPaper != null) 3 else 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            // titles holds three names. getCount keeps the position below that, at 2 or 3.
            return titles[position]
        }
    }
}
