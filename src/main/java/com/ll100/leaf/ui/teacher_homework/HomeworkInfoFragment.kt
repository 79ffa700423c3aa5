/*
 * Shows a teacher one homework assignment as a two-column grid of student participations, with a
 * spinner that reorders the grid and a dialog that explains the scoring rules. newInstance packs
 * the data into the fragment arguments, and onViewReady unpacks it, builds the sort options,
 * creates the grid adapter and binds the papers. The comparators look up each participant's paper
 * in homeworkPaperByWorkathonerId, so that map must be filled by bindHomeworkPapers before sorting
 * means anything. Tapping a cell fetches an answer sheet and opens the test-paper screen, or opens
 * a repeat-text or speech-text screen; pulling to refresh is passed up to the host activity.
 */
package com.ll100.leaf.ui.teacher_homework

import kotterknife.bindView
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.text.Html
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.StudentAnswerSheetFetchRequest
import com.ll100.leaf.common.ChainComparator
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Standard
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.xw.repo.VectorCompatTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedList

@Version(value = R.layout.fragment_homework_info)
class HomeworkInfoFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener {

    /**
     * Both lateinit fields are assigned from the arguments in onViewReady, so reading them earlier
     * throws.
     */
    lateinit var homework: TextbookCourseware
    lateinit var workathon: Workathon
    /**
     * Created in setupWorkathonerGrid; bindHomeworkPapers and sortWorkathoners use it, so they
     * must run after it.
     */
    lateinit var workathonersGridAdapter: WorkathonerGridAdapter
    var testPaper: Paper? = null
        private set
    /**
     * Sorted in place by sortWorkathoners; computeRankings sorts a copy instead, so the displayed
     * order is kept.
     */
    private var workathoners: MutableList<WorkathonParticipation> = mutableListOf()
    var homeworkPapers: List<HomeworkPaper> = ArrayList()
    val workathonerGridView: ExpandableHeightGridView by bindView(R.id.workathon_workathoner_grid_view)
    val sortWorkathonerSpinner: Spinner by bindView(R.id.sort_workathoner_spinner)
    val homeworkSwipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)
    val scoreRuleTextView: VectorCompatTextView by bindView(R.id.score_ruler_dialog_text)

    /**
     * Keyed by workathonerId; if two papers share an id, the later one wins. Participants with no
     * entry count as unfinished and score -1 in the comparators.
     */
    val homeworkPaperByWorkathonerId = HashMap<Long, HomeworkPaper>()
    /**
     * A linked map keeps insertion order, so the spinner lists the labels in the order
     * initSortOptions adds them, and the accuracy label comes first.
     */
    private val sortComparators = linkedMapOf<String, Comparator<WorkathonParticipation>>()
    /**
     * Maps a participation id to its 1-based rank; computeRankings clears and refills this same
     * instance rather than replacing it.
     */
    private val rankings = HashMap<Long, Int>()

    /**
     * The dialog is made non-cancelable, so back presses and outside taps don't close it; this
     * listener on its button does.
     */
    private class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    companion object {
        private val sortByAccuracyLabel = "按正确率排序"
        private val sortByScoreLabel = "按分数排序"
        private val sortByNameLabel = "按姓名排序"
        private val sortByRankLabel = "按等级排序"

        /**
         * Each list is cast to Serializable for the bundle, so the caller must pass list types
         * that implement it, or the cast throws; testPaper may be null.
         */
        fun newInstance(homework: TextbookCourseware, workathon: Workathon, homeworkPapers: List<HomeworkPaper>, workathoners: List<WorkathonParticipation>, testPaper: Paper?): HomeworkInfoFragment {
            val fragment = HomeworkInfoFragment()
            fragment.arguments = bundleOf(
                    "homeworkPapers" to homeworkPapers as Serializable,
                    "workathoners" to workathoners as Serializable,
                    "workathon" to workathon,
                    "homework" to homework,
                    "testPaper" to testPaper
            )
            return fragment
        }
    }

    override fun onViewReady() {
        homework = arguments.getSerializable("homework") as TextbookCourseware
        workathon = arguments.getSerializable("workathon") as Workathon
        workathoners = arguments.getSerializable("workathoners") as MutableList<WorkathonParticipation>
        homeworkPapers = arguments.getSerializable("homeworkPapers") as MutableList<HomeworkPaper>
        // The safe cast gives null when no test paper was stored.
        testPaper = arguments.getSerializable("testPaper") as? Paper

        // setupWorkathonerGrid must run before bindHomeworkPapers, which writes to the lateinit
        // adapter.
        initSortOptions()
        setupWorkathonerGrid()
        bindHomeworkPapers()
        homeworkSwipeRefreshLayout.setOnRefreshListener(this)
        scoreRuleTextView.setOnClickListener { showRulerDialog() }
    }

    private fun showRulerDialog() {
        val inflater = userBaseActivity.layoutInflater
        val view = inflater.inflate(R.layout.ruler_dialog, null)
        val dialog = AlertDialog.Builder(userBaseActivity).create()
        dialog.setCancelable(false)
        dialog.setView(view)
        val btnCancel = view.findViewById<Button>(R.id.score_ruler_dismiss)
        val aPlusTextView = view.findViewById<TextView>(R.id.a_plus_text)
        aPlusTextView.text = Html.fromHtml("A<small><sup>+</sup></small>")
        val bPlusTextView = view.findViewById<TextView>(R.id.b_plus_text)
        bPlusTextView.text = Html.fromHtml("B<small><sup>+</sup></small>")
        val listener = DismissClickListener(dialog)
        btnCancel.setOnClickListener(listener)
        dialog.show()
        // The width is changed after show(), and only then applied to the window: 80% of screen
        // width, so a 1080-pixel-wide screen gives 864.
        val params = dialog.window.attributes
        params.width = (DimensUtil.getScreenWidth(userBaseActivity) * 0.8).toInt()
        dialog.window.setAttributes(params)
    }

    private fun setupWorkathonerGrid() {
        // totalScore falls back to the text "100" when there is no test paper, and the BigDecimal
        // constructor parses whichever text it gets.
        workathonersGridAdapter = WorkathonerGridAdapter(
            workathoners, userBaseActivity, homeworkPapers, homework.courseware.standard, BigDecimal(testPaper?.totalScore ?: "100"), rankings
        ) {
            // The courseware flags are checked in this order; if none is set, a tap does nothing.
            if (homework.courseware.isTestPaper) {
                openTestPaper(it)
            } else if (homework.courseware.isRepeatText) {
                val target = Intent(userBaseActivity, RepeatTextActivity::class.java)
                target.putExtra("homeworkPaper", it as Serializable)
                target.putExtra("homework", homework as Serializable)
                target.putExtra("workathon", workathon as Serializable)
                startActivity(target)
            } else if (homework.courseware.isSpeechText) {
                val target = Intent(userBaseActivity, SpeechTextActivity::class.java)
                target.putExtra("homeworkPaper", it as Serializable)
                target.putExtra("homework", homework as Serializable)
                target.putExtra("workathon", workathon as Serializable)
                startActivity(target)
            }
        }

        workathonerGridView.adapter = workathonersGridAdapter
        workathonerGridView.numColumns = 2
    }

    /**
     * The progress dialog is shown first, and doAfterTerminate closes it after both success and
     * error; observeOn moves the result to the main thread before an activity is started.
     */
    private fun openTestPaper(item: HomeworkPaper) {
        userBaseActivity.showProgress("获取数据中...")
        fetchSubmission(item)
            .doAfterTerminate(Action { userBaseActivity.dismissDialog() })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<PaperSubmission> { answerSheet ->
                val intent = Intent(userBaseActivity, TestPaperPageActivity::class.java)
                intent.putExtra("answerSheet", answerSheet as Serializable?)
                intent.putExtra("interpretation", answerSheet!!.interpretation as Serializable?)
                intent.putExtra("homeworkPaper", item as Serializable)
                intent.putExtra("homework", homework as Serializable)
                intent.putExtra("testPaper", testPaper as Serializable?)
                startActivity(intent)
            }, Consumer<Throwable> {
                userBaseActivity.alertError(it)
            })
    }

    /**
     * Assumes the host activity is a HomeworkMainActivity; any other host makes the cast throw.
     */
    override fun onRefresh() {
        (activity as HomeworkMainActivity).refresh()
    }

    private fun fetchSubmission(homeworkPaper: HomeworkPaper): Observable<PaperSubmission> {
        val request = StudentAnswerSheetFetchRequest()
        request.buildMultipartBuilder().homeworkPaper(homeworkPaper)
        return userBaseActivity.executeRequest(request)
    }

    private fun initSortOptions() {
        // Accuracy, score and rank all use the same chain: finished first, then higher score, then
        // name.
        sortComparators[sortByAccuracyLabel] = ChainComparator(FinishedComparator(), ReverseScoreComparator(), NameComparator())
        sortComparators[sortByScoreLabel] = ChainComparator(FinishedComparator(), ReverseScoreComparator(), NameComparator())
        sortComparators[sortByNameLabel] = ChainComparator(NameComparator())
        // The rank option is added only for rank-graded courseware.
        if (homework.courseware.standard == Standard.rank) {
            sortComparators[sortByRankLabel] = ChainComparator(FinishedComparator(), ReverseScoreComparator(), NameComparator())
        }
        val sortingAdapter = ArrayAdapter(userBaseActivity, R.layout.spinner_gray_item, LinkedList(sortComparators.keys))
        sortingAdapter.setDropDownViewResource(R.layout.spinner_checked_item)
        sortWorkathonerSpinner.adapter = sortingAdapter
        sortWorkathonerSpinner.onItemSelectedListener = this
        // The dropdown spans the screen width minus 20dp of margin.
        sortWorkathonerSpinner.dropDownWidth = DimensUtil.getScreenWidth(userBaseActivity) - activity.dip(20)
    }

    inner class NameComparator : Comparator<WorkathonParticipation> {
        override fun compare(o1: WorkathonParticipation, o2: WorkathonParticipation): Int {
            return compareParticipations(o1, o2)
        }

        /**
         * A missing student is sorted as a single space, which sorts before letters and digits
         * (0x20 is lower than 0x30 or 0x61), so nameless entries come first.
         */
        fun compareParticipations(w1: WorkathonParticipation, w2: WorkathonParticipation): Int {
            val n1 = w1.student?.nameOrder ?: " "
            val n2 = w2.student?.nameOrder ?: " "
            return n1.compareTo(n2)
        }
    }

    // Workathoners with a finished paper come first
    inner class FinishedComparator : Comparator<WorkathonParticipation> {
        override fun compare(o1: WorkathonParticipation, o2: WorkathonParticipation): Int {
            return compareParticipations(o1, o2)
        }

        fun compareParticipations(w1: WorkathonParticipation, w2: WorkathonParticipation): Int {
            val an1 = homeworkPaperByWorkathonerId[w1.id]
            val an2 = homeworkPaperByWorkathonerId[w2.id]
            // false sorts before true, and an2 is compared against an1, so a finished w1 against
            // an unfinished w2 gives false.compareTo(true) = -1, and w1 sorts first.
            return (an2?.finishedAt != null).compareTo(an1?.finishedAt != null)
        }
    }

    inner class ScoreComparator : Comparator<WorkathonParticipation> {
        override fun compare(o1: WorkathonParticipation, o2: WorkathonParticipation): Int {
            return compareParticipations(o1, o2)
        }

        fun compareParticipations(w1: WorkathonParticipation, w2: WorkathonParticipation): Int {
            val an1 = homeworkPaperByWorkathonerId[w1.id]
            val an2 = homeworkPaperByWorkathonerId[w2.id]
            // A missing paper or score counts as -1, below any real score of zero or more.
            val s1 = an1?.score ?: BigDecimal("-1")
            val s2 = an2?.score ?: BigDecimal("-1")
            return s1.compareTo(s2)
        }
    }

    inner class ReverseScoreComparator : Comparator<WorkathonParticipation> {
        override fun compare(o1: WorkathonParticipation, o2: WorkathonParticipation): Int {
            return compareParticipations(o1, o2)
        }

        fun compareParticipations(w1: WorkathonParticipation, w2: WorkathonParticipation): Int {
            // Swapping the arguments gives descending order: for scores 90 and 80 it returns
            // compare(80, 90) = -1, so 90 comes first.
            return ScoreComparator().compareParticipations(w2, w1)
        }
    }

    /**
     * Entries are added but never cleared, so an id whose paper is gone from a later list keeps
     * its old paper.
     */
    fun bindHomeworkPapers() {
        homeworkPapers.forEach {
            homeworkPaperByWorkathonerId[it.workathonerId] = it
        }
        workathonersGridAdapter.setRecords(homeworkPapers)
        workathonersGridAdapter.setTotalScore(BigDecimal(testPaper?.totalScore ?: "100"))

        sortWorkathoners()
    }

    /**
     * Each selection re-sorts the grid and then rebuilds the rankings.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        sortWorkathoners()
        computeRankings()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    private fun sortWorkathoners() {
        // The label is mapped to a display mode for the adapter; any other label gives an empty
        // mode.
        val orderName = sortWorkathonerSpinner.selectedItem.toString()
        val displayMode = when (orderName) {
            sortByScoreLabel -> "score"
            sortByRankLabel -> "rank"
            sortByAccuracyLabel -> "percent"
            sortByNameLabel -> "name"
            else -> ""
        }
        workathonersGridAdapter.displayMode = displayMode
        // The comparator is looked up by the same label text the spinner shows.
        Collections.sort(workathoners, sortComparators[orderName])
        workathonersGridAdapter.notifyDataSetChanged()
    }

    // Rankings always follow the accuracy ordering, whatever sort is selected
    private fun computeRankings() {
        rankings.clear()
        // The counter goes up before it is stored, so ranks start at 1, and ties still get
        // distinct ranks: scores 90, 90 and 70 give ranks 1 and 2 (split by name) and 3.
        val rankIndex = intArrayOf(0)
        // A copy is sorted so the grid keeps the order of the selected option.
        val rankingWorkathoners = workathoners.toMutableList()
        Collections.sort(rankingWorkathoners, sortComparators[sortByAccuracyLabel])
        rankingWorkathoners.forEach { entry ->
            rankIndex[0]++
            rankings[entry.id] = rankIndex[0]
        }
        workathonersGridAdapter.notifyDataSetChanged()
    }
}
