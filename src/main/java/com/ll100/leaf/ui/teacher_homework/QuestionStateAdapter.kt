/*
 * Lists each participant's result on one question in a RecyclerView, with one row per entry of
 * workathoners. Binding a row looks up that student's answer sheet by student id and sums the
 * scores of the inputs that belong to the question. The row is marked correct only when that sum
 * equals the question's full score. Tapping a row passes the matched sheet and participant to
 * clickAction, and rows without a sheet ignore taps.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.WorkathonParticipation
import java.math.BigDecimal

class QuestionStateAdapter(
    private val workathoners: List<WorkathonParticipation>,
    private val checkedQuestionAnswerSheets: List<PaperSubmission>,
    private val context: Context,
    private val questionEntry: PaperEntry,
    private val homework: TextbookCourseware,
    val clickAction: (PaperSubmission, WorkathonParticipation) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns QuestionStateViewHolder, through
        // inflateViewHolder.
        bindViewHolder(holder as QuestionStateViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(parent, viewType)
    }

    fun bindViewHolder(holder: QuestionStateViewHolder, i: Int) {
        val workathoner = workathoners[i]
        // Throws if a participation has no student attached.
        val student = workathoner.student!!

        holder.titleView.text = student.name

        // Takes the first sheet whose studentId matches, or null when the student has none.
        val answerSheet = checkedQuestionAnswerSheets.find { it.studentId == student.id }
        val userInputs = answerSheet?.userInputs?.filter { it.questionId == questionEntry.question?.id }

        val questionScore = questionEntry.questionScore
        // Sum of the scores the student got for this question
        val answerScore = userInputs?.map { it.score }?.fold(BigDecimal(0)) { acc, bigDecimal ->
            acc.add(bigDecimal ?: BigDecimal(0))
        }

        // Equality uses compareTo, so scale is ignored: a full score of 5 and a sum of 5.0 count
        // as correct. A missing sheet or a null question score falls into the wrong branch. An
        // empty input list sums to 0, which matches only a zero full score.
        if (answerScore != null && questionScore?.compareTo(answerScore) == 0) {
            holder.stateView.text = "正确"
            holder.stateView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        } else {
            holder.stateView.text = "错误"
            holder.stateView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        }

        // A new listener is set on each bind, so a recycled view acts for its current row.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (answerSheet != null) {
                    clickAction(answerSheet, workathoner)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return workathoners.size
    }

    fun inflateViewHolder(parent: ViewGroup, viewType: Int): QuestionStateViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(R.layout.question_state_recycle_item, parent, false)
        return QuestionStateViewHolder(item)
    }

    inner class QuestionStateViewHolder : RecyclerView.ViewHolder {
        val titleView: TextView
        val stateView: TextView

        constructor(itemView: View) : super(itemView) {
            titleView = itemView
                .findViewById<View>(R.id.teacher_publish_clazz_item_title) as TextView
            stateView = itemView
                .findViewById<View>(R.id.question_state_text) as TextView
        }
    }
}
