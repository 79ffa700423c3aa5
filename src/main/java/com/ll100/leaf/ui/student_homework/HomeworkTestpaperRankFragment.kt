/*
 * Shows where a student stands among everyone who finished a homework paper. It fetches the papers
 * and the participants in parallel, then on the main thread it computes statistics, fills the
 * summary texts, draws an accuracy curve with two marker lines and lists the top three.
 * onViewReady reads the arguments set by newInstance and starts the loading. renderAll must run
 * computeStats before the other render steps, because they read the fields that computeStats
 * fills.
 */
package com.ll100.leaf.ui.student_homework

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.HomeworkPapersRequest
import com.ll100.leaf.client.WorkathonersRequest
import com.ll100.leaf.common.ChainComparator
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.putInto
import com.ll100.leaf.model.TextbookCourseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.math.BigDecimal
import java.util.Collections
import java.util.HashMap

@Version(com.ll100.bang_chinese.R.layout.fragment_homework_testpaper_rank)
class HomeworkTestpaperRankFragment : BaseFragment() {

    private var workathonerId: Long = 0
    private lateinit var homework: Homework
    /**
     * Once loaded, this holds only finished papers. The scores and accuracies lists follow this
     * list's order.
     */
    private var homeworkPapers: List<HomeworkPaper> = ArrayList()
    /**
     * A copy of homeworkPapers sorted for ranking, which fillSummary and fillTopThree read.
     */
    private var rankedPapers: MutableList<HomeworkPaper> = ArrayList()
    private var myPaper: HomeworkPaper? = null
    /**
     * Keyed by participation id. fillTopThree looks up a paper's student here using the paper's
     * workathonerId.
     */
    private var workathonersById: Map<Long, WorkathonParticipation> = HashMap()
    private lateinit var workathon: Workathon
    private var accuracies: List<BigDecimal> = ArrayList()
    /**
     * Set only in computeStats. Reading it before then throws
     * UninitializedPropertyAccessException, as averageAccuracy does too.
     */
    lateinit var myAccuracy: BigDecimal
    lateinit var averageAccuracy: BigDecimal
    private var scores: List<BigDecimal> = ArrayList()

    companion object {
        // onViewReady reads these keys back with getLong and getSerializable, so the key strings
        // must match there and both models must be stored as Serializable.
        fun newInstance(homework: Homework, workathon: Workathon, workathonerId: Long) : HomeworkTestpaperRankFragment {
            val fragment = HomeworkTestpaperRankFragment()
            fragment.arguments = bundleOf(
                "homework" to homework,
                "workathon" to workathon,
                "workathonerId" to workathonerId
            )
            return fragment
        }
    }

    override fun onViewReady() {
        workathonerId = arguments.getLong("workathonerId")
        homework = arguments.getSerializable("homework") as Homework
        workathon = arguments.getSerializable("workathon") as Workathon

        // zip waits for both requests and combines their lists once. The returned string only
        // signals completion. If either request fails, the error handler runs and nothing is
        // rendered.
        Observable.zip(loadHomeworkPapers(), loadWorkathoners(),
            BiFunction<List<HomeworkPaper>, List<WorkathonParticipation>, String> { homeworkPapers, workathoners ->
                this.homeworkPapers = homeworkPapers.filter { it.isFinished() }
                // Builds an id-to-participation map so names can be found without scanning the
                // list for each ranked paper.
                workathonersById = workathoners.fold(HashMap<Long, WorkathonParticipation>()) { m, workathonParticipation ->  m.putInto(workathonParticipation.id, workathonParticipation) }
                return@BiFunction "OK"
            }
        )
        .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // observeOn puts this on the main thread, which the view updates in renderAll
                // need.
                renderAll()
            }, { e ->
                userBaseActivity.alertError(e)
            })
    }

    /**
     * These views resolve lazily on first access, which happens in the render steps after the view
     * is ready.
     */
    val chart: LineChart by bindView(R.id.testpaper_rank_chart)
    val rankNumberTextView: TextView by bindView(R.id.testpaper_rank_number)
    val finishedTimeTextView: TextView by bindView(R.id.testpaper_rank_finished_time)
    val rightRadioTextView: TextView by bindView(R.id.testpaper_rank_right_radio)
    val finishedPeopleCountTextView: TextView by bindView(R.id.testpaper_rank_finished_people_count)
    val highestScoreTextView: TextView by bindView(R.id.testpaper_rank_highest_score)
    val averageRadioTextView: TextView by bindView(R.id.testpaper_rank_average_right_radio)

    val rank1LinearLayout: LinearLayout by bindView(R.id.rank1_linear)
    val rank1NameTextView: TextView by bindView(R.id.rank1_name)
    val rank1TimeTextView: TextView by bindView(R.id.rank1_time)
    val rank1Divider: View by bindView(R.id.rank1_divider)
    val rank2LinearLayout: LinearLayout by bindView(R.id.rank2_linear)
    val rank2NameTextView: TextView by bindView(R.id.rank2_name)
    val rank2TimeTextView: TextView by bindView(R.id.rank2_time)
    val rank2Divider: View by bindView(R.id.rank2_divider)
    val rank3LinearLayout: LinearLayout by bindView(R.id.rank3_linear)
    val rank3NameTextView: TextView by bindView(R.id.rank3_name)
    val rank3TimeTextView: TextView by bindView(R.id.rank3_time)

    fun drawChart() {
        // These give the y-axis bounds further down and fall back to zero when there are no
        // accuracies.
        val maxAccuracy = accuracies.max() ?: BigDecimal.ZERO
        val minAccuracy = accuracies.min() ?: BigDecimal.ZERO

        // Each point's x is the paper's position in homeworkPapers, not its rank, and its y is the
        // paper's accuracy.
        val entries = accuracies.mapIndexed { index, accuracy -> Entry(index.toFloat(), accuracy.toFloat()) }
        val set = LineDataSet(entries, "得分率")
        set.color = ContextCompat.getColor(userBaseActivity, R.color.testpaper_rank_line_gray)
        set.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
        set.setDrawCircles(false)
        set.setDrawValues(false)

        val leftAxis = chart.axisLeft
        // Formats to two decimals plus a percent sign, so 88.333 prints as 88.33%.
        val myPositionSize = String.format("我的得分率 %.2f%%", myAccuracy)
        val myPosition = LimitLine(myAccuracy.toFloat(), myPositionSize)
        myPosition.lineColor = Color.BLACK
        myPosition.textColor = ContextCompat.getColor(userBaseActivity, R.color.testpaper_rank_text_gray)
        myPosition.textSize = 12f
        myPosition.labelPosition = LimitLine.LimitLabelPosition.LEFT_TOP
        leftAxis.addLimitLine(myPosition)

        val averagePositionSize = String.format("平均得分率 %.2f%%", averageAccuracy)
        val averagePosition = LimitLine(averageAccuracy.toFloat(), averagePositionSize)
        averagePosition.lineColor = ContextCompat.getColor(userBaseActivity, R.color.testpaper_rank_line_gray)
        averagePosition.textColor = ContextCompat.getColor(userBaseActivity, R.color.testpaper_rank_text_gray)
        averagePosition.enableDashedLine(10f, 10f, 0f)
        averagePosition.textSize = 12f
        averagePosition.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        // Both lines are already added here, and the label changes below still show because the
        // chart is redrawn by invalidate at the end.
        leftAxis.addLimitLine(averagePosition)

        // Move the lower line's label below it so the two labels do not overlap
        if (myAccuracy >= averageAccuracy) {
            averagePosition.labelPosition = LimitLine.LimitLabelPosition.RIGHT_BOTTOM
        } else {
            myPosition.labelPosition = LimitLine.LimitLabelPosition.LEFT_BOTTOM
        }

        // Pads the range by 0.1 on each side, so accuracies from 80 to 95 give an axis from 79.9
        // to 95.1. A marker line shows only if its value falls inside this range.
        leftAxis.axisMaximum = maxAccuracy.add(BigDecimal(0.1)).toFloat()
        leftAxis.axisMinimum = minAccuracy.subtract(BigDecimal(0.1)).toFloat()

        chart.data = LineData(arrayListOf<ILineDataSet>(set))
        chart.setMinOffset(0f)
        // This and the lines below hide the axes, legend, description, zoom and tap highlighting,
        // leaving just the curve and the two marker lines.
        chart.xAxis.isEnabled = false
        chart.axisLeft.isEnabled = true
        chart.axisLeft.setDrawAxisLine(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.axisLeft.setDrawLabels(false)

        chart.axisRight.isEnabled = false
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        chart.setScaleEnabled(false)
        chart.setDrawGridBackground(false)
        chart.setHighlightPerTapEnabled(false)
        chart.setHighlightPerDragEnabled(false)

        chart.invalidate()

    }

    private fun computeStats() {
        // The !! throws NullPointerException if any finished paper has no score.
        scores = homeworkPapers.map { it.score!! }
        accuracies = homeworkPapers.map { it.accuracy }
        // Integer division by the paper count means an empty list makes divide throw
        // ArithmeticException; the quotient rounds half up.
        // Example: accuracies 80, 90, 95 sum to 265, divided by 3 gives 88.33 at the sum's scale.
        averageAccuracy = accuracies.fold(BigDecimal.ZERO) { sum, item -> sum.add(item) }.divide(accuracies.size.toBigDecimal(), BigDecimal.ROUND_HALF_UP)
        // If the student has no finished paper, myPaper stays null and myAccuracy falls back to
        // zero.
        myPaper = homeworkPapers.find { it.workathonerId == workathonerId }
        myAccuracy = myPaper?.accuracy ?: BigDecimal.ZERO
        // Rank by score descending, then by spent time ascending
        rankedPapers = homeworkPapers.toMutableList()
        // Collections.sort is stable, so papers equal on both keys keep their loaded order. For
        // example, (90, 120s), (95, 200s), (90, 100s) sort to (95, 200s), (90, 100s), (90, 120s).
        Collections.sort(rankedPapers, ChainComparator(ScoreComparator(), SpentTimeComparator()))
    }

    private fun renderAll() {
        // Order matters: computeStats sets the lateinit accuracies and the ranked list that the
        // next three steps read.
        computeStats()
        fillSummary()
        drawChart()
        fillTopThree()
    }

    private fun loadHomeworkPapers(): Observable<ArrayList<HomeworkPaper>> {
        // Configures the request with this homework, then the hosting activity executes it and
        // returns an Observable of the paper list.
        return userBaseActivity.executeRequest(HomeworkPapersRequest().also {
            it.prepare().withHomework(homework)
        })
    }

    private fun loadWorkathoners(): Observable<ArrayList<WorkathonParticipation>> {
        // Same pattern as loadHomeworkPapers, but scoped to the workathon, so it returns its
        // participants.
        return userBaseActivity.executeRequest(WorkathonersRequest().also {
            it.prepare().withWorkathon(workathon)
        })
    }

    private fun fillSummary() {
        // indexOf gives -1 when myPaper is null, so a student with no finished paper is shown rank
        // 0. Otherwise ranks start at 1.
        val rank = rankedPapers.indexOf(myPaper) + 1
        rankNumberTextView.text = rank.toString()
        // The highest score is the maximum of all scores, found independently of the ranked order.
        highestScoreTextView.text = scores.max().toString()
        finishedPeopleCountTextView.text = homeworkPapers.size.toString()

        // Without a paper, the duration is formatted from 0.
        finishedTimeTextView.text = DisplayFormat.formatDuration(myPaper?.spentTime ?: 0)
        rightRadioTextView.text = String.format("%.2f%%", myAccuracy)
        averageRadioTextView.text = String.format("%.2f%%", averageAccuracy)
    }

    private fun fillTopThree() {
        // getOrNull returns null past the end of the list, so with fewer than three papers the
        // later rows are left untouched.
        val rank1 = rankedPapers.getOrNull(0)
        val rank2 = rankedPapers.getOrNull(1)
        val rank3 = rankedPapers.getOrNull(2)

        if (rank1 != null) {
            // The number prefix matches the row's place in rankedPapers.
            rank1NameTextView.setText("1. ${workathonersById[rank1.workathonerId]?.student?.name}")
            rank1TimeTextView.setText(DisplayFormat.formatDuration(rank1.spentTime))
            rank1LinearLayout.visibility = View.VISIBLE
        }

        if (rank2 != null) {
            rank2NameTextView.setText("2. ${workathonersById[rank2.workathonerId]?.student?.name}")
            rank2TimeTextView.setText(DisplayFormat.formatDuration(rank2.spentTime))
            // This code shows each divider only together with the row after it, so a divider shown
            // here always sits between two visible rows.
            rank1Divider.visibility = View.VISIBLE
            rank2LinearLayout.visibility = View.VISIBLE
        }

        if (rank3 != null) {
            rank3NameTextView.setText("3. ${workathonersById[rank3.workathonerId]?.student?.name}")
            rank3TimeTextView.setText(DisplayFormat.formatDuration(rank3.spentTime))
            rank2Divider.visibility = View.VISIBLE
            rank3LinearLayout.visibility = View.VISIBLE
        }
    }

    internal inner class SpentTimeComparator : Comparator<HomeworkPaper> {
        override fun compare(h1: HomeworkPaper, h2: HomeworkPaper): Int {
            // Ascending order: a shorter spent time sorts first, so 100s comes before 120s.
            return if (h1.spentTime < h2.spentTime) -1 else if (h1.spentTime == h2.spentTime) 0 else 1
        }
    }

    internal inner class ScoreComparator : Comparator<HomeworkPaper> {
        override fun compare(h1: HomeworkPaper, h2: HomeworkPaper): Int {
            // The call is made on h2's score, which makes the order descending: a score of 95
            // sorts before 90.
            return h2.score!!.compareTo(h1.score)
        }
    }
}
