/*
 * Supplies one grid cell per homework participant, pairing each with the homework paper whose
 * workathonerId equals the participant's id. getView builds every cell from scratch. It fills in
 * the name, a result text formatted by displayMode, the time spent, overdue and unchecked markers,
 * and a rank taken from the id-to-rank mapping. The setters swap records and totalScore but call
 * no notify method here, so cells already drawn keep their old content until the grid redraws.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.ScoreFormatter
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Standard
import com.ll100.leaf.model.WorkathonParticipation

import java.math.BigDecimal
import java.util.HashMap

/**
 * workathoners must be non-null whenever the grid asks for a count or a view, because the `!!`
 * below throws otherwise.
 */
class WorkathonerGridAdapter(
    private val workathoners: List<WorkathonParticipation>?,
    context: Context,
    private var records: List<HomeworkPaper>?,
    private val standard: Standard,
    private var totalScore: BigDecimal,
    private val sortedWorkathonersMapping: HashMap<Long, Int>,
    val onItemClick: ((HomeworkPaper) -> Unit)?
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    /**
     * The accepted values are "score", "percent" and "rank". Any other value, including null,
     * falls back to the percent format.
     */
    var displayMode: String? = null

    fun setRecords(records: List<HomeworkPaper>?) {
        this.records = records
    }

    fun setTotalScore(totalScore: BigDecimal) {
        this.totalScore = totalScore
    }

    /**
     * This throws NullPointerException if workathoners is null.
     */
    override fun getCount(): Int {
        return workathoners!!.size
    }

    override fun getItem(position: Int): Any {
        return getWorkathoner(position)
    }

    fun getWorkathoner(position: Int): WorkathonParticipation {
        return workathoners!![position]
    }

    inner class ViewHolder(
        val itemNameTextView: TextView,
        val itemFinishedTextView: TextView,
        val finishedTimeTextView: TextView,
        val overdueHomework: ImageView,
        val checkStatus: ImageView,
        val rankingTextView: TextView,
    )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        /**
         * A new layout is inflated on every call and the supplied convertView is ignored, so every
         * cell starts from the layout's defaults.
         */
        var convertView = inflater.inflate(R.layout.workathoners_grid_item, null)

        val holder = ViewHolder(
            convertView.findViewById(R.id.workathoner_item_name),
            convertView.findViewById(R.id.workathoner_item_score),
            convertView.findViewById(R.id.workathoner_item_finishedTime),
            convertView.findViewById(R.id.workathoner_item_overdue),
            convertView.findViewById(R.id.workathoner_item_check_status),
            convertView.findViewById(R.id.workathoner_item_ranking_text),
        )

        convertView.tag = holder
        val workathoner = workathoners!![position]
        holder.itemNameTextView.text = workathoner.student?.name

        /**
         * The first matching paper is used. The result is null when records is null or no paper
         * matches, and that case takes the "未完成" branch.
         */
        val record = records?.let {
            it.find { x -> x.workathonerId == workathoner.id }
        }

        /**
         * Here a paper counts as done when finishedAt is set, but the markers and the click
         * handler below use isFinished() instead.
         */
        if (record?.finishedAt != null) {
            if (record.score != null) {
                // 计算得分百分比
                val ratio = ScoreFormatter.calcAccuracy(record.score!!, totalScore)
                // For example, a ratio of 0.8567 becomes 85.67, which rounds half-up to 85.7.
                val accuracy = ratio.multiply(BigDecimal(100)).setScale(1, BigDecimal.ROUND_HALF_UP)

                holder.itemFinishedTextView.textSize = 20f
                // Each branch yields its last expression. append returns the builder itself, so
                // the whole styled text becomes the value.
                val formattedDisplayText = when (displayMode) {
                    "score" -> {
                        val builder = SpannableStringBuilder()
                        builder.append(record.score.toString())
                        val scoreText = SpannableString(" 分")
                        // The unit suffix is drawn at half the size of the score digits.
                        scoreText.setSpan(RelativeSizeSpan(0.5f), 0, scoreText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        builder.append(scoreText)
                    }
                    "percent" -> {
                         ScoreFormatter.formatPercent(accuracy.toString())
                    }
                    "rank" -> {
                        val builder = SpannableStringBuilder()
                        // Only the second element of the pair from letterGrade is passed to
                        // formatRank.
                        val level = ScoreFormatter.letterGrade(accuracy).second
                        builder.append(ScoreFormatter.formatRank(level))
                        val rankText = SpannableString(" 等级")
                        rankText.setSpan(RelativeSizeSpan(0.5f), 0, rankText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        builder.append(rankText)
                    }
                    else -> ScoreFormatter.formatPercent(accuracy.toString())
                }
                holder.itemFinishedTextView.text = formattedDisplayText
            } else {
                holder.itemFinishedTextView.apply {
                    textSize = 17f
                    text = "已完成"
                }
            }

            holder.finishedTimeTextView.text = DisplayFormat.formatDuration(record.spentTime)
        } else {
            // Papers that are missing or have no finishedAt show this placeholder time.
            holder.finishedTimeTextView.text = "-:--"
            holder.itemFinishedTextView.apply {
                textSize = 17f
                text = "未完成"
            }
        }

        /**
         * Every branch sets both markers explicitly because each cell is rebuilt fresh. When a
         * paper is unchecked, its marker hides the overdue icon even if the paper is overdue.
         */
        if (record != null && record.isFinished()) {
            if (record.overdue) {
                holder.overdueHomework.visibility = View.VISIBLE
            } else {
                holder.overdueHomework.visibility = View.GONE
            }

            if (record.checkedAt == null) {
                holder.checkStatus.visibility = View.VISIBLE
                holder.overdueHomework.visibility = View.GONE
            } else {
                holder.checkStatus.visibility = View.GONE
            }
        } else {
            holder.overdueHomework.visibility = View.GONE
            holder.checkStatus.visibility = View.GONE
        }

        /**
         * Clicks on missing or unfinished papers do nothing. onItemClick may be null, and then
         * clicks are ignored.
         */
        convertView.setOnClickListener {
            if (record != null && record.isFinished()) {
                onItemClick?.invoke(record)
            }
        }
        /**
         * A participant missing from the mapping shows an empty rank, and a rank of 3 shows as
         * "3".
         */
        holder.rankingTextView.text = (sortedWorkathonersMapping[workathoner.id] ?: "").toString()
        return convertView
    }

    /**
     * The row position serves as the item id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
