/*
 * Fills one card per WorkathonParticipation with header details, an optional remark line, and a
 * nested list of the workathon's homeworks. convert runs the three binders in turn, and each one
 * dereferences workathoner.workathon with !!, so a participation without a workathon throws while
 * binding. Homework rows are styled through a callback handed to HomeworkAdapter. That callback
 * greys a row only when the participant has a finished paper for that homework. Tapping a row
 * passes both the participation and the tapped homework to onClickChildItem.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.WorkathonParticipation

/**
 * onClickChildItem receives the card's participation together with the tapped homework. The
 * context is used only to resolve colour resources.
 */
class WorkathonCardAdapter(data: MutableList<WorkathonParticipation>, private val onClickChildItem : (WorkathonParticipation, TextbookCourseware) -> Unit, private val context: Context) : BaseQuickAdapter<WorkathonParticipation, BaseViewHolder>(R.layout.workathon_card, data) {

    /**
     * Cards are recycled, so each binder sets every view it owns on every call rather than relying
     * on earlier state.
     */
    override fun convert(holder: BaseViewHolder, workathoner: WorkathonParticipation) {
        bindWorkathonInfo(holder, workathoner)
        bindRemark(holder, workathoner)
        bindHomeworkList(holder, workathoner)
    }

    private fun bindHomeworkList(holder: BaseViewHolder, workathoner: WorkathonParticipation) {
        val listView = holder.itemView.findViewById<ExpandableHeightListView>(R.id.workathon_card_list_view)
        // Expanded mode makes the list size itself to all of its rows, so every homework shows
        // inside the card.
        listView.setExpanded(true)

        val workathon = workathoner.workathon!!
        val homeworks = workathon.homeworks
        // A new HomeworkAdapter is built on every bind. The lambda restyles each row's text and
        // icon from this participation's papers.
        val adapter = HomeworkAdapter(homeworks) { homework, imageView, textView ->
            applyHomeworkStatusStyle(workathoner, homework, context, textView, imageView)
        }
        listView.setAdapter(adapter)
        listView.setOnItemClickListener { adapterView, view, i, l ->
            val homework = adapter.getItem(i) as TextbookCourseware
            onClickChildItem(workathoner, homework)
        }
    }

    private fun bindWorkathonInfo(holder: BaseViewHolder, workathoner: WorkathonParticipation) {
        val workathon = workathoner.workathon!!
        holder.setText(R.id.workathon_card_subject, workathon.subject.name)
        holder.setText(R.id.workathon_card_title, workathon.clazzFullname)
        holder.setText(R.id.workathon_card_assigner_name, workathon.assignerName)
        holder.setText(R.id.workathon_card_time, DisplayFormat.formatDate(workathon.publishedOn, DisplayFormat.datePattern))
    }

    private fun bindRemark(holder: BaseViewHolder, workathoner: WorkathonParticipation) {
        val workathon = workathoner.workathon!!
        val remark = workathon.remark
        val remarkView = holder.itemView.findViewById<TextView>(R.id.workathon_card_remark)
        val remarkLinearView = holder.itemView.findViewById<LinearLayout>(R.id.workathon_card_remark_linear)
        // A null remark and an empty remark are both treated as no remark.
        if (remark != null && remark.isNotEmpty()) {
            remarkView.text = "备注: " + remark
            remarkView.visibility = View.VISIBLE
            // The divider appears before the first child only while a remark is visible. It is
            // removed again on cards without one.
            remarkLinearView.showDividers = android.widget.LinearLayout.SHOW_DIVIDER_BEGINNING
        } else {
            remarkLinearView.showDividers = android.widget.LinearLayout.SHOW_DIVIDER_NONE
            remarkView.visibility = View.GONE
        }
    }

    // Finished homework is shown greyed out
    private fun applyHomeworkStatusStyle(workathoner: WorkathonParticipation, homework: TextbookCourseware, context: Context, textView: TextView, imageView: ImageView) {
        if (isHomeworkFinished(homework, workathoner)) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.student_tab_gray))
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.text_color_hint), PorterDuff.Mode.SRC_IN)
        } else {
            // Unfinished rows reset colour and filter explicitly, so a recycled row cannot keep
            // the grey style of a finished one.
            textView.setTextColor(ContextCompat.getColor(context, R.color.black))
            imageView.clearColorFilter()
        }
    }

    private fun isHomeworkFinished(homework: TextbookCourseware, workathoner: WorkathonParticipation): Boolean {
        // A missing paper counts as unfinished, the same as a paper whose isFinished() is false.
        val homeworkPaper = workathoner.findHomeworkPaper(homework.id)
        return homeworkPaper != null && homeworkPaper.isFinished()
    }
}
