/*
 * Fills a grid with one pie-chart cell per paper entry, drawing each question's number in the
 * centre and colouring the ring from the page status and the answers given. getView creates or
 * reuses a StatCellViewHolder kept in the view's tag, then calls bindEntry and re-attaches the tap
 * listener, so every call rebinds the cell fully. bindEntry picks between showStatus, which draws
 * one full ring in a named colour scheme, and showScore, which splits the ring into a scored part
 * and a remaining part. Both end in renderChart, which clears and configures the chart. A single
 * tap on a chart reports the entry's id through onItemClick.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.ColorUtils
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.ScoreKind
import com.ll100.leaf.model.SubmissionStatus
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

class QuestionStatGridAdapter(private val entries: List<PaperEntry>, val onItemClick: (Long) -> Unit, private val style: PageStatus, private val answers: List<QuestionAnswer>?) : BaseAdapter() {
    /**
     * Built once per inflated cell and reused whenever the grid recycles that view.
     */
    class StatCellViewHolder(private val view: View, private val position: Int) {
        private var pieChart: PieChart = view.findViewById(R.id.pie_chart)

        /**
         * Overrides only the single-tap callback and forwards it to onTap.
         */
        private class ChartTapListener(private val onTap: () -> Unit) : ChartGestureAdapter() {
            override fun onChartSingleTapped(me: MotionEvent?) {
                onTap()
            }

        }

        /**
         * entry.question and entry.questionNo must be non-null or the !! throws; answers are
         * narrowed to this question, and a null answers list leaves questionAnswers null.
         */
        fun bindEntry(entry: PaperEntry, style: PageStatus, answers: List<QuestionAnswer>?) {
            val question = entry.question!!
            val questionAnswers = answers?.filter {
                it.questionId == question.id
            }

            if (style == PageStatus.PENDING) {
                val title = "${entry.questionNo!!}"
                showStatus("muted", title)
            }

            if (style == PageStatus.PREVIEW) {
                // In PREVIEW a null answers list throws here; a question with no answer is drawn
                // as warning and an answered one as muted.
                if (questionAnswers!!.isEmpty()) {
                    val title = "${entry.questionNo!!}"
                    showStatus("warning", title)
                } else {
                    val title = "${entry.questionNo!!}"
                    showStatus("muted", title)
                }
            }

            if (style == PageStatus.FINISHED) {
                var totalScore: BigDecimal = BigDecimal(0)
                var collected = false
                var status: SubmissionStatus? = null
                // With no answers for the question the total stays 0, collected stays false and
                // status stays null.
                questionAnswers?.forEach { questionAnswer ->
                    totalScore = totalScore.add(questionAnswer.score ?: BigDecimal(0))
                    // Once any answer is collected the flag stays true for the rest of the loop.
                    if (!collected && !questionAnswer.collected) {
                        collected = false
                    } else {
                        collected = true
                    }
                    // keeps the earliest status of this order found among the answers
                    for (candidate in listOf(SubmissionStatus.pending, SubmissionStatus.wrong, SubmissionStatus.processed, SubmissionStatus.correct)) {
                        // For answers correct then wrong, the first sets correct and the second
                        // moves it to wrong; in the reverse order the second answer reaches the
                        // break at wrong, so the status stays wrong.
                        if (status == candidate) {
                            break
                        }
                        if (questionAnswer.status == candidate) {
                            status = candidate
                        }
                    }
                }

                // A null status becomes the string "null", which has no entry in showStatus's map,
                // so it is drawn with the normal scheme.
                if (question.scoreRule === ScoreKind.state) {
                    val title = "${entry.questionNo!!}"
                    showStatus(status.toString(), title)
                } else if (question.scoreRule === ScoreKind.score) {
                    val title = "${entry.questionNo!!}"
                    // questionScore becomes the divisor in showScore, so it must be non-null and
                    // non-zero.
                    showScore(totalScore, title, entry.questionScore!!, collected)
                } else {
                    val title = "${entry.questionNo!!}"
                    showStatus("muted", title)
                }
            }
        }

        fun showStatus(style: String, title: String) {
            val entries = ArrayList<PieEntry>()
            val ctx = view.context
            // Each Triple is (centre text colour, hole colour, ring colour), and the centre text
            // colour is the ring colour passed through ColorUtils.adjustAlpha with 0.1f. Only
            // correct and wrong get a coloured hole; every other scheme uses transparent.
            val styles = mapOf(
                "normal" to Triple(ColorUtils.adjustAlpha(ContextCompat.getColor(ctx, R.color.dark_gray), 0.1f), ContextCompat.getColor(ctx, R.color.transparent), ContextCompat.getColor(ctx, R.color.dark_gray)),
                "muted" to Triple(ColorUtils.adjustAlpha(ContextCompat.getColor(ctx, R.color.light_gray), 0.1f), ContextCompat.getColor(ctx, R.color.transparent), ContextCompat.getColor(ctx, R.color.light_gray)),
                "pending" to Triple(ColorUtils.adjustAlpha(ContextCompat.getColor(ctx, R.color.light_gray), 0.1f), ContextCompat.getColor(ctx, R.color.transparent), ContextCompat.getColor(ctx, R.color.light_gray)),
                "warning" to Triple(ColorUtils.adjustAlpha(ContextCompat.getColor(ctx, R.color.warning), 0.1f), ContextCompat.getColor(ctx, R.color.transparent), ContextCompat.getColor(ctx, R.color.warning)),
                "processed" to Triple(ColorUtils.adjustAlpha(ContextCompat.getColor(ctx, R.color.dark_gray), 0.1f), ContextCompat.getColor(ctx, R.color.transparent), ContextCompat.getColor(ctx, R.color.dark_gray)),
                "correct" to Triple(ColorUtils.adjustAlpha(ContextCompat.getColor(ctx, R.color.question_stat_correct), 0.1f), ContextCompat.getColor(ctx, R.color.question_stat_correct_light), ContextCompat.getColor(ctx, R.color.question_stat_correct)),
                "wrong" to Triple(ColorUtils.adjustAlpha(ContextCompat.getColor(ctx, R.color.question_stat_wrong), 0.1f), ContextCompat.getColor(ctx, R.color.question_stat_wrong_light), ContextCompat.getColor(ctx, R.color.question_stat_wrong))
            )
            // Any name without its own entry, such as "null", falls back to normal.
            val (centerTextColor, holeColor, statusColor) = styles[style] ?: styles["normal"]!!
            pieChart.setCenterTextColor(centerTextColor)
            pieChart.setHoleColor(holeColor)

            // A single entry fills the whole ring in statusColor.
            entries.add(PieEntry(1f))
            renderChart(entries, listOf(statusColor), title)
        }

        fun showScore(score: BigDecimal, title: String, totalScore: BigDecimal, collected: Boolean) {
            val color = ContextCompat.getColor(view.context, R.color.light_gray)

            val entries = ArrayList<PieEntry>()
            // When collected, the scored share is light gray and the rest uses the wrong colour;
            // otherwise the scored share uses the correct colour and the rest is light gray. For
            // example, 3 of 4 not collected gives a 0.75 correct-coloured slice and a 0.25 gray
            // slice.
            var colors = if (collected) listOf(color, ContextCompat.getColor(view.context, R.color.question_stat_wrong)) else listOf(ContextCompat.getColor(view.context, R.color.question_stat_correct), color)

            pieChart.setCenterTextColor(Color.BLACK)

            // The quotient is computed to 16 significant digits regardless of the score's scale.
            // For example, 3 / 4 gives 0.75 and 1.5 / 4 gives 0.375.
            val ratio = score.divide(totalScore, MathContext.DECIMAL64)

            // The two slices add up to 1, so the first one covers the scored share of the ring. A
            // zero totalScore makes divide throw ArithmeticException before this point.
            entries.add(PieEntry(ratio!!.toFloat()))
            entries.add(PieEntry(1f - ratio!!.toFloat()))
            renderChart(entries, colors, title)
        }

        private fun renderChart(entries: ArrayList<PieEntry>, colors: List<Int>, title: String) {
            val legend: Legend
            val description: Description
            // Clearing first drops the data that a recycled chart held for its previous entry.
            pieChart.clear()

            val dataSet = PieDataSet(entries, "")
            dataSet.colors = colors
            dataSet.sliceSpace = 0f
            dataSet.selectionShift = 0f

            val data = PieData(dataSet)
            // A text size of zero hides the slice values, so only the centre title shows.
            data.setValueTextSize(0f)

            pieChart.setDrawEntryLabels(true)
            // A 90 percent hole leaves a thin ring around the title.
            pieChart.holeRadius = 90f
            pieChart.data = data
            pieChart.centerText = title
            pieChart.setCenterTextSize(15f)
            pieChart.setDrawCenterText(true)
            // Touch must stay enabled for the listener from setOnChartTapListener to get taps;
            // rotation is off so that a drag does not spin the ring.
            pieChart.setTouchEnabled(true)
            pieChart.isRotationEnabled = false

            legend = pieChart.legend
            legend.isEnabled = false

            description = pieChart.description
            description.isEnabled = false
        }

        /**
         * This replaces any earlier listener, so a recycled cell reports only the entry it was
         * last bound to.
         */
        fun setOnChartTapListener(onItemClick: () -> Unit) {
            pieChart.onChartGestureListener = ChartTapListener(onItemClick)
        }
    }

    override fun getCount(): Int {
        return entries.size
    }

    override fun getItem(position: Int): Any {
        return entries[position]
    }

    /**
     * The position doubles as the id; onItemClick receives the entry's own id instead.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var currentView = convertView

        val viewHolder: StatCellViewHolder
        // A new cell stores its holder in the tag and a recycled one takes it back out, so
        // findViewById runs once per inflated view.
        if (currentView === null) {
            currentView = LayoutInflater.from(parent.context).inflate(R.layout.question_stat_cell, parent, false)
            viewHolder = StatCellViewHolder(currentView, position)
            currentView!!.tag = viewHolder
        } else {
            viewHolder = currentView.tag as StatCellViewHolder
        }

        val entry = entries[position]
        viewHolder.bindEntry(entry, style, answers)
        // Set on every call, because a recycled view's holder still carries the previous entry's
        // listener.
        viewHolder.setOnChartTapListener { onItemClick(entry.id) }
        return currentView!!
    }

}
