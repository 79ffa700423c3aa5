/*
 * Activity that renders paper entries passed in its intent. Each question becomes a
 * PropsContainerView followed by option rows or a text area, and suite and other entries become
 * SummaryListViews of formatted content. onCreate reads suiteId, entries and the two display flags
 * from the extras and hands them to showEntries, which does nothing when that suite id is already
 * shown. Rendering runs in a post callback so the content layout is measured before its width is
 * used. The close button returns RESULT_SHOW_PREVIEW_BUTTON to the caller.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton

class QuestionSuiteDialog: BaseActivity() {
    val contentLayout: LinearLayout get() = findViewById(R.id.content_layout)
    val closeButton: FloatingDraggableActionButton get() = findViewById(R.id.close_button)

    private var currentSuiteId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_preview_view)

        // A missing suiteId reads as 0, and the entries cast is unchecked, so a wrong element type
        // fails only when an entry is used.
        val suiteId = intent.extras.getLong("suiteId", 0)
        val entries: List<PaperEntry> = intent.extras.getSerializable("entries") as List<PaperEntry>
        val showExtra = intent.extras.getBoolean("showExtra")
        val showAdvanced = intent.extras.getBoolean("showAdvanced")

        showEntries(suiteId, entries, showExtra, showAdvanced)

        closeButton.setOnClickListener {
            setResult(TestablePageActivity.RESULT_SHOW_PREVIEW_BUTTON)
            finish()
        }
    }

    fun showEntries(suiteId: Long?, entries: List<PaperEntry>, showExtra: Boolean, showAdvanced: Boolean) {
        // A repeat call with the same suite id leaves the current views as they are.
        // currentSuiteId starts null, so the first call from onCreate, which passes a non-null
        // Long, always renders.
        if (currentSuiteId == suiteId) {
            return
        }
        currentSuiteId = suiteId

        // One TestableState is shared by every question built in this pass, and isPlaying is set
        // before any view is created from it.
        val testableState = TestableState(this)
        testableState.isPlaying = true

        contentLayout.removeAllViews()
        // Deferred with post so that measuredWidth holds the laid-out width rather than 0.
        contentLayout.post {
            for (entry in entries) {
                // Used only by non-question entries; question props take the screen width instead
                // of the layout width.
                val baseProps = BaseProps(17f, contentLayout.measuredWidth, -1, ContextCompat.getColor(this, R.color.testable_text_color))
                if (entry.isQuestion) {
                    val containerView = PropsContainerView(this, null)
                    val question = entry.question!!
                    val questionProps = QuestionProps(15f, DimensUtil.getScreenWidth(this), question, entry.questionNo, testableState, entry.id, ContextCompat.getColor(this, R.color.testable_text_color), entry.questionScore, showExtra, showAdvanced)
                    containerView.renderContent(questionProps)
                    contentLayout.addView(containerView)

                    // Select and boolean questions get one OptionItemView per option, indented 20
                    // px and added right after their question container.
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        for (option in question.options) {
                            val optionView = OptionItemView(this)
                            optionView.bindOption(option, questionProps)
                            optionView.resetStyle()
                            optionView.setPadding(20, 0, 0, 0)
                            contentLayout.addView(optionView)
                        }
                    }

                    // Text-area questions get an input view that can take focus on touch.
                    if (question.type == QuestionType.textarea) {
                        val textAreaView = QuestionTextAreaView(this, questionProps)
                        textAreaView.bindQuestion()
                        textAreaView.textArea.isFocusableInTouchMode = true
                        contentLayout.addView(textAreaView)
                    }
                } else if (entry.type == EntryType.suite) {
                    // Suite entries render the suite's own formatted content; entry.suite must be
                    // non-null here or !! throws.
                    addFormattedContent(entry.suite!!.formattedContent, baseProps)
                } else {
                    addFormattedContent(entry.formattedContent, baseProps)
                }
            }

            // Refresh every question container once all entries have been added
            for (i in 0 until contentLayout.childCount) {
                val backEntryView = contentLayout.getChildAt(i)
                // Only question containers are refreshed; option, text-area and summary views are
                // skipped.
                if (backEntryView is PropsContainerView) {
                    backEntryView.refreshChildren()
                }
            }
        }
    }

    /**
     * Each call appends at the end of the layout, so the content appears in entry order.
     */
    fun addFormattedContent(formattedContent: List<BaseRecord>, props: BaseProps) {
        val textView = SummaryListView(this)
        textView.populate(formattedContent, props)
        contentLayout.addView(textView)
    }
}
