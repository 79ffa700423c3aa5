/*
 * Binds each homework row in a list. It sets the title from the courseware name, picks an icon by
 * courseware kind and fills a partition label. It then passes the icon and title views to an
 * optional caller hook for further changes.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.TextbookCourseware as Homework
import com.ll100.leaf.ui.common.widget.BaseListAdapter

class HomeworkAdapter(data: List<Homework>,
                               private val onConvertItem: ((homework: Homework, imageView: ImageView, textView: TextView) -> Unit)?)
    : BaseListAdapter<Homework>(data) {

    init {
        layoutId = R.layout.homework_item
    }

    override fun bindView(context: Context, convertView: View, homework: Homework) {
        val titleText = convertView.findViewById<TextView>(R.id.homework_item_title)
        titleText.text = homework.courseware.name

        val imageView = convertView.findViewById<ImageView>(R.id.homework_item_icon)
        // The first matching kind wins, checked in this order. If none matches, the ImageView
        // keeps whatever image it already holds.
        if (homework.courseware.isSpeechText) {
            imageView.setImageResource(R.drawable.homework_item_icon_speech_text)
        } else if (homework.courseware.isRepeatText) {
            imageView.setImageResource(R.drawable.homework_item_icon_repeat_text)
        } else if (homework.courseware.isListenText) {
            imageView.setImageResource(R.drawable.homework_item_icon_listen_text)
        } else if (homework.courseware.isTestPaper) {
            imageView.setImageResource(R.drawable.homework_item_icon_test_paper)
        } else if (homework.courseware.isReference) {
            imageView.setImageResource(R.drawable.homework_item_icon_reference)
        }

        val partitionView = convertView.findViewById<TextView>(R.id.homework_item_partition)
        val partitionName = homework.partitionName
        // A null or empty partition name hides the label. Any other value is shown as is.
        if (partitionName == null || partitionName.isEmpty()) {
            partitionView.visibility = View.GONE
        } else {
            partitionView.text = partitionName
            partitionView.visibility = View.VISIBLE
        }

        // Speech-text and repeat-text coursewares override the partition label with a fixed
        // caption and force it visible, even when the partition name was empty.
        if (homework.courseware.isSpeechText) {
            partitionView.text = "课本朗读"
            partitionView.visibility = View.VISIBLE
        } else if (homework.courseware.isRepeatText) {
            partitionView.text = "课本跟读"
            partitionView.visibility = View.VISIBLE
        }

        // Runs last, so the hook sees the icon and title set above and can override them.
        onConvertItem?.invoke(homework, imageView, titleText)
    }
}
