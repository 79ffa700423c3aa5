/*
 * Activity that shows the suite-level content of paper entries: each entry's formatted content
 * becomes a SummaryListView, and a video suite also gets a video player. onCreate reads suiteId
 * and entries from the intent and calls showEntries. showEntries renders once per distinct suite
 * id, inside a post so the measured width is available. Videos are released in onDestroy, and the
 * close button returns RESULT_SHOW_SUITE_BUTTON to the caller.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import org.jetbrains.anko.dip

class QuestionSuitePreviewDialog: BaseActivity() {
    val contentLayout: LinearLayout get() = findViewById(R.id.content_layout)
    val closeButton: FloatingDraggableActionButton get() = findViewById(R.id.close_button)
    private var currentSuiteId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_preview_view)

        val suiteId = intent.extras.getLong("suiteId", 0)
        val entries: List<PaperEntry> = intent.extras.getSerializable("entries") as List<PaperEntry>

        showEntries(suiteId, entries)

        closeButton.setOnClickListener {
            setResult(TestablePageActivity.RESULT_SHOW_SUITE_BUTTON)
            finish()
        }
    }

    fun showEntries(suiteId: Long?, entries: List<PaperEntry>) {
        // A repeat call with the same suite id keeps the views already shown.
        if (currentSuiteId == suiteId) {
            return
        }
        currentSuiteId = suiteId

        contentLayout.removeAllViews()
        contentLayout.post {
            // Content width is the measured width minus 20dp; for example, 1080 px minus 60 px at
            // 3x density gives 1020 px. One baseProps is shared by all entries.
            val baseProps = BaseProps(17f, contentLayout.measuredWidth - this.dip(20), -1, ContextCompat.getColor(this, R.color.testable_text_color))
            for (entry in entries) {
                if (entry.type == EntryType.suite) {
                    val suite = entry.suite!!
                    addFormattedContent(suite.formattedContent, baseProps)
                    // Only video suites get a player, placed after the suite's text and given the
                    // same width.
                    if (suite.mediaType == MediaType2.video) {
                        addVideoSuite(suite, baseProps.parentWidth)
                    }
                }
                else {
                    addFormattedContent(entry.formattedContent, baseProps)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases videos held by the JZVideoPlayer library once this activity is destroyed.
        cn.jzvd.JZVideoPlayer.releaseAllVideos()
    }

    fun addFormattedContent(formattedContent: List<BaseRecord>, props: BaseProps) {
        val textView = SummaryListView(this)
        textView.populate(formattedContent, props)
        contentLayout.addView(textView)
    }

    fun addVideoSuite(suite: Suite, parentWidth: Int) {
        val suiteVideoView = VideoSuiteView(this)
        suiteVideoView.bind(suite, parentWidth)
        // INVISIBLE hides the fullscreen button but, unlike GONE, keeps its space in the layout.
        suiteVideoView.jzVideoPlayerStandard.fullscreenButton.visibility = View.INVISIBLE
        contentLayout.addView(suiteVideoView)
    }
}
