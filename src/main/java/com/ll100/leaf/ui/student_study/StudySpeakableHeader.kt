/*
 * A header view that shows a unit text and its schoolbook, counts the time spent while the student
 * practises, and finally shows the score. bindUnitText starts the SpentTimeTracker timer. The
 * tracker stores values through setSpentTime and then calls onSpentTimeTick, which writes the
 * stored value into the time view. bindResult stops that timer and then writes the score into the
 * same time view that the ticks use.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.courseware.SpentTimeTracker
import io.reactivex.disposables.Disposable
import kotterknife.bindView

/**
 * Header of a self-study read-aloud page: the unit text and its schoolbook, the time spent while
 * practising, then the score once the record is submitted.
 */
class StudySpeakableHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), SpentTimeTracker {
    val titleTextView: TextView by bindView(R.id.study_speakable_header_title)
    val detailTextView: TextView by bindView(R.id.study_speakable_header_detail)
    val timeTextView: TextView by bindView(R.id.study_speakable_header_time)

    override var spentTimeInterval: Disposable? = null
    /**
     * Holds the last value passed in by the tracker. It is null until the first setSpentTime call,
     * and ticks that arrive before then leave the view unchanged.
     */
    private var elapsed: Long? = null
    val spentTime: Long? get() = elapsed

    init {
        LayoutInflater.from(context).inflate(R.layout.view_study_speakable_header, this)
    }

    fun bindUnitText(unitText: Courseware, schoolbook: Textbook) {
        titleTextView.text = unitText.name
        detailTextView.text = schoolbook.fullname
        startSpentTimeTimer()
    }

    fun bindResult(result: RecordingResult?, courseware: Courseware2) {
        stopTiming()
        // After submission the title switches to the courseware's name, and the time view is
        // reused for the score.
        titleTextView.text = courseware.name
        timeTextView.text = "得分: ${result?.getScore()}"
    }

    fun stopTiming() {
        stopSpentTimeTimer()
    }

    override fun setSpentTime(spentTime: Long?) {
        elapsed = spentTime
    }

    override fun onSpentTimeTick() {
        elapsed?.let { timeTextView.text = DisplayFormat.formatDuration(it) }
    }
}
