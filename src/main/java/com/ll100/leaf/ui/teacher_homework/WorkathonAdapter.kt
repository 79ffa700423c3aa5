/*
 * Renders each workathon as a card in a list. `convert` fills the header fields, a nested list of
 * the workathon's homework entries and an optional remark. Tapping a homework entry passes the
 * workathon and that entry to `onClickChildItem`. A delete action is offered only while the
 * workathon is under 30 minutes old. After a confirmation dialog and a second age check, it sends
 * an archive request; on success, it drops the workathon by id from both the shared list and the
 * adapter data.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.WorkathonArchive
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.common.Ticker
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Date

/**
 * `workathons` is the list the caller passes in and may keep using, so removals made here also
 * change the caller's list; `activity` supplies dialogs, requests and error alerts.
 */
class WorkathonAdapter(val workathons: ArrayList<Workathon>, val onClickChildItem: ((Workathon, TextbookCourseware) -> Unit), val activity: BaseActivity) : BaseQuickAdapter<Workathon, BaseViewHolder>(R.layout.workathon_card, workathons) {

    override fun convert(helper: BaseViewHolder, workathon: Workathon) {
        bindInfo(helper, workathon)
        bindHomeworks(helper, workathon)
        bindRemark(helper, workathon)
    }

    private fun bindHomeworks(helper: BaseViewHolder, workathon: Workathon) {
        val listView = helper.itemView.findViewById<ExpandableHeightListView>(R.id.workathon_card_list_view)
        // Expanding lets the inner list take its full height inside the card instead of scrolling
        // on its own.
        listView.setExpanded(true)
        val childAdapter = HomeworkItemAdapter(workathon.homeworks, workathon, null)

        listView.adapter = childAdapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val workathonClazz = childAdapter.getItem(position) as TextbookCourseware
            onClickChildItem.invoke(workathon, workathonClazz)
        }
    }

    private fun bindRemark(helper: BaseViewHolder, workathon: Workathon) {
        val remark = workathon.remark
        val remarkText = helper.itemView.findViewById<TextView>(R.id.workathon_card_remark)
        val remarkLinear = helper.itemView.findViewById<LinearLayout>(R.id.workathon_card_remark_linear)

        // Null and empty remarks are handled the same way: both the text and the leading divider
        // are hidden.
        if (remark.isNullOrEmpty()) {
            remarkLinear.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            remarkText.visibility = View.GONE
        } else {
            remarkText.text = "备注: ${remark!!}"
            remarkText.visibility = View.VISIBLE
            remarkLinear.showDividers = LinearLayout.SHOW_DIVIDER_BEGINNING
        }
    }

    private fun bindInfo(helper: BaseViewHolder, workathon: Workathon) {
        helper.setText(R.id.workathon_card_title, workathon.clazzFullname)
        helper.setText(R.id.workathon_card_assigner_name, workathon.assignerName)
        helper.setText(R.id.workathon_card_subject, workathon.subject.name)
        helper.setText(R.id.workathon_card_time, DisplayFormat.formatDate(workathon.publishedOn, DisplayFormat.datePattern))

        // A workathon can only be deleted within 30 minutes of its creation
        val minutes = (Date().time - workathon.createdAt.time) / 60000.0
        val deleteTextView = helper.itemView.findViewById<TextView>(R.id.workathon_card_delete)
        // The age is judged only when the card is bound, so a card left on screen keeps showing
        // the button after the limit passes.
        if (minutes < 30) {
            deleteTextView.visibility = View.VISIBLE

            deleteTextView.setOnClickListener {
                activity.confirmDialog("提示", "请确认是否要将作业删除", "确认", "取消").subscribe({
                    // Recomputed at confirm time because the dialog can stay open; a card bound at
                    // 29 minutes and confirmed at 31 gets the alert and loses its button instead
                    // of sending the request.
                    val currentMinutes = (Date().time - workathon.createdAt.time) / 60000.0
                    if (currentMinutes < 30) {
                        val request = WorkathonArchive().apply {
                            buildMultipartBuilder()
                                    .withWorkathon(workathon)
                                    .archive()
                        }
                        activity.executeRequest(request).observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    workathons.removeAll { it.id == workathon.id }
                                    // Removing by id from both lists keeps them in step, because
                                    // the fragment may have replaced the adapter data with a
                                    // different list through `setNewData`.
                                    data.removeAll { it.id == workathon.id }
                                    notifyDataSetChanged()
                                }, activity::alertError)
                    } else {
                        activity.showAlert("无法删除布置超过 30 分钟的作业")
                        deleteTextView.visibility = View.GONE
                    }
                }, {
                    // Errors that `Ticker.isCancellation` reports as cancellations end silently;
                    // any other error is shown.
                    if (!Ticker.isCancellation(it)) {
                        activity.alertError(it)
                    }
                })
            }
        } else {
            deleteTextView.visibility = View.GONE
        }
    }
}
