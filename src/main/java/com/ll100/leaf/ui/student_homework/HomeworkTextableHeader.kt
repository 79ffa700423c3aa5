/*
 * A header view for listening and reading homework, inflated from its own layout into a vertical
 * LinearLayout. The caller reports the audio player's state through the show* methods, which
 * relabel the control button and also drive the spent-time counter. showPlaying starts the counter
 * the first time and showFinished stops it. setProgress maps a fraction onto the progress bar, and
 * setHomeworkPaper reveals the paper row with its finished state.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Workathon
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import java.util.concurrent.TimeUnit

/**
 * Head of the listening and reading homework: the homework, its audio control and progress, the time
 * spent so far, and the finished paper.
 */
class HomeworkTextableHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_homework_textable_header, this)
    }

    val titleTextView: TextView by bindView(R.id.homework_textable_header_title)
    val infoTextView: TextView by bindView(R.id.homework_textable_header_info)
    val textableDetailTextView: TextView by bindView(R.id.homework_textable_header_detail)
    val audioLayout: LinearLayout by bindView(R.id.homework_textable_header_audio)
    val controlButton: Button by bindView(R.id.homework_textable_header_control)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_header_progress)
    val spentTimeTextView: TextView by bindView(R.id.homework_textable_header_spent_time)
    val paperLayout: LinearLayout by bindView(R.id.homework_textable_header_paper)
    val paperTextView: TextView by bindView(R.id.homework_textable_header_paper_text)

    /**
     * Whole seconds counted since timing started; it stays null until then.
     */
    var spentTime: Long? = null
    /**
     * Never set back to null, even after it is disposed.
     */
    private var timer: Disposable? = null

    fun setHomeworkInfo(workathon: Workathon, homework: TextbookCourseware) {
        titleTextView.text = homework.courseware.name
        infoTextView.text = "${workathon.assignerName}  ${DisplayFormat.formatDate(workathon.publishedOn, DisplayFormat.datePattern)}"
    }

    fun setHomeworkPaper(homeworkPaper: HomeworkPaper) {
        paperLayout.visibility = View.VISIBLE
        // Example: a finished paper that took 125 seconds shows "已完成" with the formatted duration;
        // an unfinished one shows "未完成" with no time.
        paperTextView.text = if (homeworkPaper.isFinished()) {
            "已完成  用时 ${DisplayFormat.formatDuration(homeworkPaper.spentTime)}"
        } else {
            "未完成"
        }
    }

    /**
     * Hands the paper row itself to the caller.
     */
    fun paperInfoView(): View = paperLayout

    fun hideAudioControl() {
        audioLayout.visibility = View.GONE
    }

    fun setProgress(progress: Double) {
        // Takes a fraction from 0 to 1 and maps it onto the bar's default 0 to 100 range; 0.375
        // becomes 37, because toInt truncates.
        progressBar.progress = (progress * 100).toInt()
    }

    fun showReady() {
        controlButton.text = "开始"
    }

    /**
     * The time spent counts from the first playing, unless the timing was started before.
     */
    fun showPlaying() {
        controlButton.text = "暂停"
        // timer stays non-null once it has been set, so timing starts at most once per header;
        // playing again after showFinished leaves the count stopped.
        if (timer == null) startTiming()
    }

    fun showPaused() {
        controlButton.text = "继续"
    }

    fun showStopped() {
        controlButton.text = "播放"
    }

    fun showFinished() {
        controlButton.text = "重播"
        // Ends the count, so spentTime keeps the seconds reached at the end of playback.
        stopTiming()
    }

    fun startTiming() {
        // A direct call resets spentTime to zero and starts a new interval that ticks once a
        // second on the main thread.
        spentTime = 0
        timer = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    spentTime = it + 1
                    // Example: after 60 ticks the label shows the formatted 60 seconds.
                    spentTimeTextView.text = DisplayFormat.formatDuration(it + 1)
                }
    }

    fun stopTiming() {
        // Disposing stops the ticks but leaves timer set, and showPlaying relies on that.
        timer?.dispose()
    }
}
