/*
 * Binds each row of a list of homework coursewares that belong to one workathon. A row shows the
 * courseware name, an icon picked by courseware type, and an optional partition label. It also
 * shows a count badge built from workathon.homeworkStatsMapping. An optional itemBinder runs after
 * the defaults, so a caller can override the icon or title.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.widget.BaseListAdapter

/**
 * itemBinder may be null, in which case rows keep the default icon and title.
 */
class HomeworkItemAdapter(data: List<TextbookCourseware>, private val workathon: Workathon, private val itemBinder: ((t: TextbookCourseware, imageView: ImageView, titleText: TextView) -> Unit)?) : BaseListAdapter<TextbookCourseware>(data) {

  init {
    // Set in init so that BaseListAdapter has the row layout before any row is inflated.
    layoutId = R.layout.homework_item
  }

  override fun bindView(context: Context, convertView: View, homework: TextbookCourseware) {
    val coursewareTitleTextView = convertView.findViewById<TextView>(R.id.homework_item_title)
    coursewareTitleTextView.text = homework.courseware.name

    val coursewareIconImageView = convertView.findViewById<ImageView>(R.id.homework_item_icon)
    // The first matching type flag picks the icon, checked in this order. If no flag matches,
    // setImageResource is not called.
    if (homework.courseware.isSpeechText) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_speech_text)
    } else if (homework.courseware.isRepeatText) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_repeat_text)
    } else if (homework.courseware.isListenText) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_listen_text)
    } else if (homework.courseware.isTestPaper) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_test_paper)
    } else if (homework.courseware.isReference) {
      coursewareIconImageView.setImageResource(R.drawable.homework_item_icon_reference)
    }

    val partitionNameTextView = convertView.findViewById<TextView>(R.id.homework_item_partition)
    val partitionName = homework.partitionName
    // The partition label is hidden when partitionName is null or empty. Speech-text and
    // repeat-text coursewares then override it with a fixed label and force it visible.
    if (partitionName == null || partitionName.length == 0) {
      partitionNameTextView.visibility = View.GONE
    } else {
      partitionNameTextView.text = partitionName
      partitionNameTextView.visibility = View.VISIBLE
    }
    if (homework.courseware.isSpeechText) {
      partitionNameTextView.text = "课本朗读"
      partitionNameTextView.visibility = View.VISIBLE
    } else if (homework.courseware.isRepeatText) {
      partitionNameTextView.text = "课本跟读"
      partitionNameTextView.visibility = View.VISIBLE
    }

    // Runs after all defaults are set, so whatever the binder changes wins.
    if (itemBinder != null) {
      itemBinder.invoke(homework, coursewareIconImageView, coursewareTitleTextView)
    }

    // Statistics are looked up by homework id. With no entry, the badge shows "0 / " and the
    // participant count.
    val statistic = workathon.homeworkStatsMapping[homework.id] as HomeworkPaperStatistic?
    val homeworkCountTextView = convertView.findViewById<TextView>(R.id.fragment_homework_item_count)
    homeworkCountTextView.visibility = View.VISIBLE
    if (statistic != null) {
      // The number left unchecked is finished minus checked. For example, 7 finished and 4 checked
      // gives a badge of "3" in white on bg_unchecked. When finished and checked are equal, for
      // example 7 of 30 participants, the row shows "7 / 30" in the secondary color with no
      // background.
      var uncheckorrectCounts = statistic.finishedHomeworkPapersCount - statistic.checkedHomeworkPapersCount
      if (uncheckorrectCounts != 0) {
        homeworkCountTextView.text = uncheckorrectCounts.toString()
        homeworkCountTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
        homeworkCountTextView.background = ContextCompat.getDrawable(context, R.drawable.bg_unchecked)
        homeworkCountTextView.gravity = Gravity.CENTER
      } else {
        homeworkCountTextView.text = statistic.finishedHomeworkPapersCount.toString() + " / " + workathon.workathonersCount

        homeworkCountTextView.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_color))
        homeworkCountTextView.background = null
      }
    } else {
      homeworkCountTextView.text = "0 / " + workathon.workathonersCount
    }
  }
}
