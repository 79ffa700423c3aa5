/*
 * A header view for read-aloud homework, inflated from its own layout into a vertical
 * LinearLayout. The caller fills it with setTitle and the two setup overloads. The overload that
 * takes a result either starts a once-per-second counter or shows the stored score. beforeSubmit
 * stops that counter, and spentTime then holds the last whole second counted.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Workathon
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import java.util.concurrent.TimeUnit

/**
 * Head of the read-aloud homework: the homework, then either the time spent practising or the
 * submitted result.
 */
class HomeworkSpeakableHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_homework_speakable_header, this)
    }

    val titleTextView: TextView by bindView(R.id.homework_speakable_header_title)
    val coursewareTextView: TextView by bindView(R.id.homework_speakable_header_courseware)
    val infoTextView: TextView by bindView(R.id.homework_speakable_header_info)
    val detailTextView: TextView by bindView(R.id.homework_speakable_header_detail)
    val stateTextView: TextView by bindView(R.id.homework_speakable_header_state)

    /**
     * Whole seconds counted by the timer; it stays null until setup runs without a result.
     */
    var spentTime: Long? = null
    /**
     * Kept so that beforeSubmit can stop the ticks.
     */
    private var timer: Disposable? = null

    fun setTitle(title: String) {
        titleTextView.text = title
    }

    fun setup(workathon: Workathon, homework: TextbookCourseware) {
        coursewareTextView.text = homework.courseware.name
        // Assigner name and published date, with two spaces between them.
        infoTextView.text = "${workathon.assignerName}  ${DisplayFormat.formatDate(workathon.publishedOn, DisplayFormat.datePattern)}"
    }

    /**
     * Without a result the practice is timed from now on; with one, its score and time are shown.
     */
    fun setup(homeworkPaper: HomeworkPaper?, result: RecordingResult?, courseware: Courseware2) {
        coursewareTextView.text = courseware.name
        visibility = View.VISIBLE
        if (result == null) {
            spentTime = 0
            // interval emits 0 after the first second, so it + 1 is the elapsed seconds; after
            // three ticks it is 2 and both the label and spentTime show 3 seconds. The updates are
            // observed on the main thread because they change a view.
            timer = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        spentTime = it + 1
                        stateTextView.text = "用时 ${DisplayFormat.formatDuration(it + 1)}"
                    }
        } else {
            // When a paper is given, its spent time takes precedence over the result's.
            stateTextView.text = "得分 ${result.getScore()}  用时 ${DisplayFormat.formatDuration(homeworkPaper?.spentTime ?: result.spentTime)}"
        }
    }

    fun beforeSubmit() {
        // Does nothing when no timer was started, which is the case after a setup that had a
        // result.
        timer?.dispose()
    }

    fun hide() {
        visibility = View.GONE
    }
}
