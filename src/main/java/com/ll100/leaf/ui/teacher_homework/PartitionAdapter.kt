/*
 * Lists the partitions of one test paper, each with its title, a published label and a check mark,
 * and toggles a partition-level entry in the shared selection list on tap. For one courseware, a
 * partition choice and a whole-courseware choice exclude each other. Choosing a partition removes
 * the whole entry and refreshes containerAdapter so the parent row's check image rebinds as
 * unchecked. Every tap ends by passing the updated list to onClickChildItem.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Partition
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TextbookCourseware

class PartitionAdapter (val containerAdapter: BaseQuickAdapter<Courseware2, BaseViewHolder>,
                        val schoolbook: Textbook,
                        val textbook: Course2,
                        val courseware: Courseware2,
                        private val partitions: List<Partition>,
                        private val homeworks: List<TextbookCourseware>,
                        val choseCoursewares: ArrayList<MaterialSelection>,
                        val onClickChildItem: (ArrayList<MaterialSelection>) -> Unit) : BaseQuickAdapter<Partition, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_partition_item, partitions) {

    override fun convert(holder: BaseViewHolder, partition: Partition) {
        bindPartition(holder.itemView, partition)
    }

    fun bindPartition(convertView: View, partition: Partition) {
        val titleTextView = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)
        titleTextView.text = partition.title

        val publishedTextView = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)

        // Hidden by default. It is shown only when a homework names this courseware and this exact
        // partition id. Homeworks with a null partitionId never mark a partition row.
        publishedTextView.visibility = View.GONE
        for (tc in homeworks) {
            if (tc.courseware.id == courseware.id && tc.partitionId != null && tc.partitionId == partition.id) {
                publishedTextView.visibility = View.VISIBLE
            }
        }

        val checkedImage = convertView.findViewById<ImageView>(R.id.teacher_publish_select_textbook_courseware_item_checked)

        // Membership is tested by Partition equality across all entries. Whole-courseware entries
        // add null to the mapped list and never match.
        if (choseCoursewares.map { it.partition }.contains(partition)) {
            checkedImage.setImageResource(R.drawable.select_check)
        } else {
            checkedImage.setImageResource(R.drawable.select_uncheck)
        }

        convertView.setOnClickListener {
            if (choseCoursewares.map { it.partition }.contains(partition)) {
                choseCoursewares.removeAll {
                    // Matches by partition id alone, so an entry from any courseware whose
                    // partition has this id is removed too.
                    it.partition?.id == partition.id
                }
                checkedImage.setImageResource(R.drawable.select_uncheck)
            } else {
                // Choosing a partition replaces the selection of the whole courseware
                choseCoursewares.removeAll {
                    // Only the whole-courseware entry of this courseware goes; other partitions
                    // chosen from the same paper stay selected.
                    it.courseware.id == courseware.id && it.partition == null
                }
                // Rebinding the parent rows makes the courseware's check image read the list
                // again, now without its whole entry.
                containerAdapter.notifyDataSetChanged()
                choseCoursewares.add(MaterialSelection(courseware, partition, schoolbook, textbook))
                checkedImage.setImageResource(R.drawable.select_check)
            }
            // Placed after both branches so the callback sees the list after every toggle, whether
            // it was a check or an uncheck.
            onClickChildItem(choseCoursewares)
        }
    }

}
