/*
 * Inflates a record-detail panel, holds its height to 60% of the screen height, and exposes its
 * child views through lookup properties. The screen height is read once at construction, so
 * onMeasure checks each incoming height against that fixed limit. showCorrectAnswer fills the
 * answer container, and loadItems stores audio segments and an error callback.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.ll100.bang_chinese.R
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.ui.common.testable.QuestionAnswerLayout
import com.ll100.leaf.ui.common.testable.QuestionProps

class RecordDetailView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    /**
     * Set only by loadItems, so reading items or onError before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var items: List<AudioSegment>
    lateinit var onError: (e: Throwable) -> Unit
    var audioPlayer: AudioPlayer = AudioPlayer()

    private var maxHeight = -1f
    private var heightRatio = 0.6f

    init {
        LayoutInflater.from(context).inflate(R.layout.view_record_detail, this)

        // Fails at construction if context is null; on a 2000 px screen this gives 1200.
        maxHeight = heightRatio * DimensUtil.getScreenHeight(context!!)
    }

    fun showCorrectAnswer(props: QuestionProps) {
        correctAnswerLayout.visibility = View.VISIBLE
        // Clearing first keeps repeated calls from stacking several answer layouts.
        correctAnswerLayout.removeAllViews()

        val answerLayout = QuestionAnswerLayout(context).bindWithoutExplanation(props)
        correctAnswerLayout.addView(answerLayout)
    }

    // Caps the measured height at a fraction of the screen height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // With maxHeight 1200, an offered 1500 becomes 1200 while 900 stays 900; the original mode
        // is kept.
        val height = if (widthSize > maxHeight) maxHeight.toInt() else widthSize;
        val maxHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, widthMode)

        super.onMeasure(widthMeasureSpec, maxHeightMeasureSpec)
    }

    fun loadItems(items: List<AudioSegment>, onError: (Throwable) -> Unit) {
        this.items = items
        this.onError = onError
    }

    /**
     * Each access runs findViewById again within the inflated layout.
     */
    val detailLayout get() = findViewById<RelativeLayout>(R.id.record_detail_open_layout)
    val contentLayout get() = findViewById<ScrollView>(R.id.record_detail_content_view)
    val detailOpenText get() = findViewById<TextView>(R.id.record_detail_open_text)
    val correctAnswerLayout get() = findViewById<LinearLayout>(R.id.record_detail_correct_answer_layout)
    val removeButtton get() = findViewById<ImageView>(R.id.record_detail_remove_button)
    val removeTextView get() = findViewById<TextView>(R.id.record_detail_remove_text)

}
