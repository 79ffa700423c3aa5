/*
 * Renders each courseware row: its title with the category, a published label when any homework
 * points at it, a check mark for a whole-courseware selection, a nested partition list for test
 * papers, a preview action, and a title tap that toggles the selection. The selection list comes
 * from the caller and is passed by reference to every nested PartitionAdapter, so all rows edit
 * one list and report each change through onClickChildItem. Entries with a null partition mean the
 * whole courseware is chosen. Entries with a partition mean only that part is chosen.
 */
package com.ll100.leaf.ui.teacher_homework

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.ui.common.AccountActivity
import org.jetbrains.anko.intentFor

class CoursewareAdapter(
        val schoolbook: Textbook,
        val textbook: Course2,
        private val coursewares: List<Courseware2>,
        private val homeworks: List<TextbookCourseware>,
        val choseCoursewares: ArrayList<MaterialSelection>,
        val onClickChildItem: (ArrayList<MaterialSelection>) -> Unit,
        val userBaseActivity: AccountActivity) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_item, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {
        bindCourseware(holder.itemView, courseware)
    }

    /**
     * Runs on every bind, including recycled views, so each piece of view state (label visibility,
     * check image, nested adapter) is set on both branches rather than left from an earlier row.
     */
    fun bindCourseware(convertView: View, courseware: Courseware2) {

        val titleTextView = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)

        titleTextView.text = "(${courseware.categoryName})${courseware.name}"

        val publishedTextView = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)
        // Rebuilt on each bind and matched by Courseware2 equality, not by id, so the label
        // follows however Courseware2 defines equals.
        val bs = homeworks.map { it.courseware }
        if (bs.contains(courseware)) {
            publishedTextView.visibility = View.VISIBLE
        } else {
            publishedTextView.visibility = View.GONE
        }

        val checkedImage = convertView.findViewById<ImageView>(R.id.teacher_publish_select_textbook_courseware_item_checked)
        // Reset to unchecked first because the view may come from a checked row. Only an entry
        // with this id and a null partition checks it, so a courseware with just some partitions
        // chosen shows unchecked.
        checkedImage.setImageResource(R.drawable.select_uncheck)

        for (ms in choseCoursewares) {
            if (ms.courseware.id == courseware.id && ms.partition == null) {
                checkedImage.setImageResource(R.drawable.select_check)
            }
        }
        // Stays null for non-paper coursewares, so the refresh call in the title click is skipped
        // for them.
        var partitionAdapter: PartitionAdapter? = null

        val recycler = convertView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_item_recycler)
        if (courseware.isTestPaper) {
            val paper = courseware as Paper
            recycler.layoutManager = LinearLayoutManager(convertView.context)
            // The nested list gets the same homeworks, selection list and callback, plus this
            // adapter's data, so partition taps edit the shared selection directly.
            partitionAdapter = PartitionAdapter(this, schoolbook,
                textbook, courseware, paper.partitions, homeworks, choseCoursewares, onClickChildItem)
            recycler.adapter = partitionAdapter
        } else {
            // Clearing the adapter stops a recycled view from still listing the partitions of an
            // earlier test paper.
            recycler.adapter = null
        }

       // Test papers open a preview activity with the courseware passed as the "courseware" extra;
       // other coursewares show a text preview dialog in place.
       convertView.findViewById<TextView>(R.id.teacher_preview_text).setOnClickListener {
            if (courseware.isTestPaper) {
                userBaseActivity.startActivity(
                        userBaseActivity.intentFor<TeacherTestPaperPublishPreviewDialog>("courseware" to courseware)
                )
            } else {
                val coursewareTextPreviewDialog = UnitTextPreviewDialog(userBaseActivity)
                coursewareTextPreviewDialog.showCourseware(courseware)
                coursewareTextPreviewDialog.show()
            }
       }

        val titleLayout = convertView.findViewById<LinearLayout>(R.id.title_layout)
        titleLayout.setOnClickListener {
            // exist is true only for a whole-courseware entry. If only partitions are chosen, a
            // tap takes the else branch and selects the whole courseware.
            var exist = false
            for (ms in choseCoursewares) {
                if (ms.courseware.id == courseware.id && ms.partition == null) {
                    exist = true
                }
            }
            if (exist) {
                // Drops every entry with this courseware id, whole or partition, before unchecking
                // and reporting the new list.
                choseCoursewares.removeAll {
                    it.courseware.id == courseware.id
                }
                checkedImage.setImageResource(R.drawable.select_uncheck)
                onClickChildItem(choseCoursewares)
            } else {
                // Selecting the whole courseware drops any of its partitions chosen before
                choseCoursewares.removeAll {
                    it.courseware.id == courseware.id
                }
                // Notified after the partition entries are removed, so nested rows rebind and show
                // unchecked. For example, with partitions A and B chosen, a title tap leaves one
                // entry: this courseware with a null partition.
                partitionAdapter?.notifyDataSetChanged()
                choseCoursewares.add(MaterialSelection(courseware, null, schoolbook, textbook))
                checkedImage.setImageResource(R.drawable.select_check)
                onClickChildItem(choseCoursewares)
            }
        }
    }
}
