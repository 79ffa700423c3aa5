/*
 * Binds each MaterialSelection into a row. The title is the textbook series in brackets followed
 * by the courseware name. An optional second line shows the partition title, or else a fixed
 * text-lesson label picked from the courseware's flags. An optional 1-based sequence number comes
 * first. bindView fills every row from the coursewares list given to the constructor.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.widget.BaseListAdapter

class CoursewareListAdapter(
        private var coursewares: List<MaterialSelection>,
        private var showSequence: Boolean = false) : BaseListAdapter<MaterialSelection>(
        dataList = coursewares) {

    /**
     * Sets the row layout on the base adapter's layoutId field when the adapter is built.
     */
    init {
        layoutId = R.layout.teacher_publsih_courseware_item
    }

    override fun bindView(context: Context, convertView: View, choseCourseware: MaterialSelection) {
        // 序号显示
        if (showSequence) {
            // The sequence view is only touched when showSequence is true, so otherwise it keeps
            // the visibility from the layout.
            val sequence = convertView.findViewById<TextView>(R.id.teacher_publish_courseware_item_sequence)
            sequence.visibility = View.VISIBLE

            val builder = StringBuilder()
            // The number comes from matching uniqId(), not from the row's position, so items with
            // the same uniqId share a number. No match gives -1 and prints "0.". For example, the
            // third item gives index 2 and shows "3.".
            val index = coursewares.indexOfFirst { it.uniqId() == choseCourseware.uniqId() }
            sequence.text = builder.append("${index+1}").append(".").toString()
        }

        // 教材名称
        val title = convertView.findViewById<TextView>(R.id.teacher_publish_courseware_item_title)
        // A series X and a name Y give "(X)Y".
        title.text = "(${choseCourseware.courseware.textbookSeries})${choseCourseware.courseware!!.name}"

        val secondaryTextView = convertView.findViewById<TextView>(R.id.teacher_publish_courseware_item_secondary)
        // Made visible first because a reused row may have been set to GONE by an earlier binding.
        secondaryTextView.visibility = View.VISIBLE

        // A partition title wins over the flags, and the flags are checked as listen, then repeat,
        // then speech. With none set, the line is hidden.
        if (choseCourseware.partition != null) {
            secondaryTextView.text = choseCourseware.partition.title
        } else if (choseCourseware.courseware!!.isListenText) {
            secondaryTextView.text = "课本听力"
        } else if (choseCourseware.courseware!!.isRepeatText) {
            secondaryTextView.text = "课本跟读"
        } else if (choseCourseware.courseware!!.isSpeechText) {
            secondaryTextView.text = "课本朗读"
        } else {
            secondaryTextView.visibility = View.GONE
        }
    }
}
