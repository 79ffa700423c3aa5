/*
 * Fills a grid with one statistics cell per paper entry, each a pie chart plus a colored wrong and
 * correct percentage line. getView reads the question's statuses from questionStatMapping and its
 * scores from questionScoreMapping, then chooses by score rule: score-ruled questions are measured
 * in points against question score times workathonersCount, others by status counts against
 * workathonersCount. Four slices are built in a fixed order that
 * StatisticsCellViewHolder.bindChart pairs with its four colors by position. Cells are recycled
 * through a holder kept in the view's tag, and each bind resets the chart and its tap listener.
 */
package com.ll100.leaf.ui.teacher_homework

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.ColorUtils
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.ScoreKind
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.ui.common.testable.ChartGestureAdapter

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

class WorkathonersStatisticsGridAdapter(
    private val entries: List<PaperEntry>,
    private val questionStatMapping: Map<Long, Map<Long, SubmissionStatus>>,
    private val questionScoreMapping: Map<Long, Map<Long, BigDecimal>>,
    private val workathonersCount: Int,
    private val answerSheets: ArrayList<PaperSubmission>,
    val onItemClick: ((PaperEntry) -> Unit)
) : BaseAdapter() {

    override fun getCount(): Int {
        return entries.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        return entries[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: StatisticsCellViewHolder

        // A new cell inflates the layout and stores its holder in the tag; a recycled cell reuses
        // that holder, so findViewById runs once per cell view.
        if (convertView == null) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.workathon_statistics_cell, parent, false)
            holder = StatisticsCellViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as StatisticsCellViewHolder
        }

        val entry = entries[position]
        // Every entry must carry a question; a null one throws here.
        val question = entry.question!!

        // A question with no status map counts zero for every status.
        val questionStats = questionStatMapping[question.id] ?: HashMap<Long, SubmissionStatus>()
        val correctAmount = questionStats.entries.filter({ it.value == SubmissionStatus.correct }).count()
        val wrongAmount = questionStats.entries.filter({ it.value == SubmissionStatus.wrong }).count()
        val pendingAmount = questionStats.entries.filter({ it.value == SubmissionStatus.pending }).count()
        // Pending results are left out, so the percentage texts compare wrong and correct only
        // among graded results.
        val doneAmount = wrongAmount + correctAmount

        val questionScores = questionScoreMapping[question.id] ?: HashMap<Long, BigDecimal>()
        // Sum of every score recorded for the question, taken as the earned points.
        var correctTotalScores = questionScores.values.fold(BigDecimal.ZERO, { total, score ->
            total.add(score)
        })

        // Example: question score 5 with 4 workathoners gives 20. A missing question score or zero
        // workathoners gives 0, which is replaced by 1 so the divisions below never divide by
        // zero.
        var questionTotalScores = (entry.questionScore ?: BigDecimal.ZERO).multiply(BigDecimal(workathonersCount))
        if (questionTotalScores.compareTo(BigDecimal.ZERO) == 0) {
            questionTotalScores = BigDecimal.ONE
        }

        val wrongTotalScores = questionTotalScores.subtract(correctTotalScores)

        // Ratios keep three decimals, the precision the "#.#%" texts show (e.g. 6.5/10 gives 0.650).
        val correctRatio = correctTotalScores.divide(questionTotalScores, 3, RoundingMode.HALF_EVEN)
        val wrongRatio = wrongTotalScores.divide(questionTotalScores, 3, RoundingMode.HALF_EVEN)
        // Because wrongTotalScores is the total minus the earned points, the ratios add back to
        // about 1: earned 13 of 20 gives 0.650 and 0.350, so doneRatio is 1.000.
        val doneRatio = wrongRatio.add(correctRatio)

        // Slice order: correct, pending, not submitted, wrong
        val pieEntries = ArrayList<PieEntry>()
        val decimalFormat = DecimalFormat("#.#%")

        var wrongText: String
        var correctText: String

        // Score-ruled questions take their figures from the summed points; any other rule uses the
        // status counts.
        when (question.scoreRule) {
            ScoreKind.score -> {
                // divide keeps the dividend's three-decimal scale; with doneRatio 1.000 the texts
                // equal the ratios, so 0.350 shows as 35%.
                wrongText = decimalFormat.format(wrongRatio.divide(doneRatio, RoundingMode.HALF_EVEN))
                correctText = decimalFormat.format(correctRatio.divide(doneRatio, RoundingMode.HALF_EVEN))
                pieEntries.add(PieEntry(correctRatio.toFloat()))
                // A zero pending slice keeps four entries so the colors stay aligned; the undone
                // slice is whatever the two ratios leave of 1.
                pieEntries.add(PieEntry(0f))
                val undoneRatio = (BigDecimal(1).subtract(correctRatio)).subtract(wrongRatio)
                pieEntries.add(PieEntry(undoneRatio.toFloat()))
                pieEntries.add(PieEntry(wrongRatio.toFloat()))
            }
            else -> {
                // With nothing graded yet, both texts are fixed instead of dividing by zero.
                if (doneAmount == 0) {
                    wrongText = "0.0%"
                    correctText = "0.0%"
                } else {
                    wrongText = decimalFormat.format(wrongAmount.toDouble() / doneAmount)
                    correctText = decimalFormat.format(correctAmount.toDouble() / doneAmount)
                }
                // Slices are shares of all workathoners: with 10 workathoners, 6 correct, 1
                // pending, 2 wrong and 9 answer sheets, they are 0.6, 0.1, 0.1 and 0.2, the third
                // counting workathoners without an answer sheet; the texts above would be 25% and
                // 75%.
                pieEntries.add(PieEntry(correctAmount.toFloat() / workathonersCount))
                pieEntries.add(PieEntry(pendingAmount.toFloat() / workathonersCount))
                pieEntries.add(PieEntry((workathonersCount - answerSheets.size).toFloat() / workathonersCount))
                pieEntries.add(PieEntry(wrongAmount.toFloat() / workathonersCount))
            }
        }

        // A missing question number leaves the chart's center text empty.
        holder.bindChart(pieEntries, entry.questionNo ?: "")

        var spannableStringBuilder = SpannableStringBuilder()
        // A warning-colored "! " prefix flags questions that still have pending results.
        if (pendingAmount > 0) {
            val exclamationMark = SpannableString("! ")
            val warningColor = ContextCompat.getColor(view.context, R.color.warning)
            exclamationMark.setSpan(ForegroundColorSpan(warningColor), 0, exclamationMark.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.append(exclamationMark)
        }

        val gradeString = "${wrongText}  ${correctText}"
        val grade = SpannableString(gradeString)
        val wrongColor = ColorUtils.lighten(ContextCompat.getColor(view.context, R.color.question_stat_wrong), 0.3f)
        // The wrong color covers the wrong text; the correct color covers the rest, including the
        // two separating spaces.
        grade.setSpan(ForegroundColorSpan(wrongColor), 0, wrongText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val correctColor = ColorUtils.lighten(ContextCompat.getColor(view.context, R.color.question_stat_correct), 0.3f)
        grade.setSpan(ForegroundColorSpan(correctColor), wrongText.length, grade.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.append(grade)

        holder.gradeText.text = spannableStringBuilder
        // The tap listener is replaced on every bind, so a recycled cell reports the entry it now
        // shows.
        holder.setOnTapListener({ onItemClick(entry) })
        return view
    }

    /**
     * Caches the chart and grade text of one cell; it is created once per inflated view and kept
     * in that view's tag.
     */
    class StatisticsCellViewHolder(private val itemView: View) {
        private val pieChart: PieChart = itemView.findViewById(R.id.pie_chart)
        val gradeText: TextView = itemView.findViewById(R.id.chart_grade)

        fun bindChart(entries: List<PieEntry>, centerText: String) {
            // Drops the data left from the entry a recycled cell showed before.
            pieChart.clear()

            // Colors go to slices by index, in the same correct, pending, not submitted, wrong
            // order that getView builds.
            val colors = ArrayList<Int>()
            colors.add(ColorUtils.lighten(ContextCompat.getColor(itemView.context, R.color.question_stat_correct), 0.3.toFloat()))
            colors.add(ContextCompat.getColor(itemView.context, R.color.warning))
            colors.add(ContextCompat.getColor(itemView.context, R.color.line_gray))
            colors.add(ColorUtils.lighten(ContextCompat.getColor(itemView.context, R.color.question_stat_wrong), 0.3.toFloat()))

            val dataSet = PieDataSet(entries, "")
            dataSet.setColors(colors)
            dataSet.setSliceSpace(0f)
            dataSet.setSelectionShift(0f)

            val data = PieData(dataSet)
            // A value text size of zero shrinks the per-slice value labels away.
            data.setValueTextSize(0f)
            pieChart.setDrawEntryLabels(true)
            pieChart.holeRadius = 75f
            pieChart.setData(data)

            pieChart.setCenterText(centerText)
            pieChart.setCenterTextColor(Color.BLACK)

            var textSize = 15f

            if (centerText.length > 4) {
                textSize = 13f    // 缩小中心文字的字体大小
            }

            pieChart.setCenterTextSize(textSize.toFloat())
            pieChart.setDrawCenterText(true)

            // Touch stays on so the gesture listener receives taps, while turning the chart by
            // dragging is off.
            pieChart.setTouchEnabled(true)
            pieChart.setRotationEnabled(false)

            val legend = pieChart.legend
            legend.setEnabled(false)

            val description = pieChart.description
            description.setEnabled(false)
        }

        fun setOnTapListener(onItemClick: (() -> Unit)) {
            var onGestureListener: OnChartGestureListener = ChartTapListener(onItemClick)
            pieChart.setOnChartGestureListener(onGestureListener)
        }

        /**
         * Only single taps are handled; the other gesture callbacks are left to
         * ChartGestureAdapter.
         */
        class ChartTapListener(val onTap: (() -> Unit)) : ChartGestureAdapter() {

            override fun onChartSingleTapped(me: MotionEvent?) {
                onTap()
            }
        }
    }
}
