/*
 * Builds the result view for one answered question as stacked sections: the learner's recorded
 * audio, answer attachments, correct answers, explanation nodes and feedback. A bind method stores
 * the props and their presenter, asks two build methods for groups of section views, and
 * addSections flattens the non-null groups into contentLayout with dividers between them.
 * Afterwards any audio view is bound to the optional AudioCell. The build methods read the stored
 * props and presenter, so a bind method must run before them.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.model.FileUpload
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.common.widget.ContentSectionView
import com.ll100.leaf.ui.common.widget.DividerView
import com.ll100.leaf.ui.common.widget.QuestionFeedbackView
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import com.ll100.leaf.ui.student_errorbag.AudioSegment
import org.jetbrains.anko.dip
import kotterknife.bindView

class QuestionAnswerLayout(context: Context, val testPaperPageFragment: AudioCell? = null) : LinearLayout(context) {

    /**
     * Set by either bind method; reading props or presenter before binding throws
     * UninitializedPropertyAccessException.
     */
    lateinit var props: QuestionProps
    lateinit var presenter: TestableState

    val contentLayout: LinearLayout by bindView(R.id.question_content_layout)
    val topDivider: View by bindView(R.id.top_divider)
    val bottomDivider: View by bindView(R.id.bottom_divider)

    init {
        // Inflates into this view itself, so the lazy bindView lookups above find the content
        // layout and both dividers among its children.
        LayoutInflater.from(context).inflate(R.layout.content_common_layout, this)
    }

    /**
     * Only set when a build method meets a dialog or speech question; addSections then binds it.
     */
    var audioView: SpeakableResultView? = null

    /**
     * Sets parentWidth to screen width minus 20dp. Returns null when neither the prompt nor the
     * answer group produced a view, so the caller can drop this layout; throws if props.presenter
     * is null.
     */
    fun bindWithExplanation(originProps: QuestionProps): QuestionAnswerLayout? {
        originProps.parentWidth = DimensUtil.getScreenWidth(context) - context.dip(20)
        this.props = originProps
        val presenter = props.presenter!!
        this.presenter = presenter

        val sections = listOf(
                buildPromptSections(props),
                buildAnswerSections(props)
        )

        addSections(arrayListOf(*sections.toTypedArray()))

        return if (hasContent()) this else null
    }

    fun hasContent(): Boolean {
        return contentLayout.childCount != 0
    }

    /**
     * Unlike bindWithExplanation, always returns this, even with no sections, and hides both
     * dividers.
     */
    fun bindWithoutExplanation(originProps: QuestionProps): QuestionAnswerLayout? {
        originProps.parentWidth = DimensUtil.getScreenWidth(context) - context.dip(20)
        this.props = originProps
        val presenter = props.presenter!!
        this.presenter = presenter

        val sections = listOf(
                buildYourAnswerSections(props),
                buildAnswerSections(props)
        )

        addSections(arrayListOf(*sections.toTypedArray()))

        topDivider.visibility = View.GONE
        bottomDivider.visibility = View.GONE

        return this
    }

    fun addSections(viewList: ArrayList<List<LinearLayout>?>) {
        // Non-empty section groups are separated by a divider
        var mergedViews = ArrayList<LinearLayout>()
        // The index counts only non-null groups. For example, [null, [a, b], [c]] yields a, b,
        // divider, c, with no leading divider. Builders return null rather than an empty list, so
        // no divider stands beside an empty group.
        for ((index, sections) in viewList.filterNotNull().withIndex()) {
            if (index != 0) {
                mergedViews.add(DividerView(context))
            }
            mergedViews.addAll(sections)
        }

        for (view in mergedViews) {
            contentLayout.addView(view)
        }

        // Binds after the views are attached; audioView keeps whatever the latest build call
        // assigned.
        audioView?.bind(testPaperPageFragment)
    }

    /**
     * Attachments appear whenever present. Correct answers and explanations appear only when the
     * presenter has a current page and showAnswers is true.
     */
    fun buildAnswerSections(props: QuestionProps): List<LinearLayout>? {
        val presenter = props.presenter!!
        val question = props.question

        var sections = ArrayList<LinearLayout>()

        // Uses the stored presenter rather than the local one, so this needs a prior bind.
        val inputs = this.presenter.collectInputs(question)

        // Falls back to an empty list when no input matches the question id.
        val attachments = inputs.find { it.questionId == question.id }?.attachments ?: ArrayList<FileUpload>()
        if (attachments.isNotEmpty()) {
            val section = ContentSectionView(context)

            val attachmentsView = AttachmentsView(context)
            attachmentsView.showAttachments(attachments)
            section.setSection("答案附件", attachmentsView)
            section.setPadding(0, context.dip(5), 0, context.dip(5))

            sections.add(section)
        }

        val currentPage = presenter.currentPage
        // Without a current page only the attachment section can appear.
        if (currentPage == null) {
            return if (sections.isEmpty()) null else sections
        }

        if (presenter.showAnswers) {
            // Dropping inputs with null displayAnswers keeps the !! in the join below from ever
            // seeing null.
            val correctInputs = currentPage.findCorrectInputs(question).filter { it.displayAnswers != null }
            if (correctInputs.isNotEmpty()) {
                val section = ContentSectionView(context)

                // Alternatives within an input join with " 或 " and inputs join with " , ":
                // [["a","b"],["c"]] gives "a 或 b , c".
                val message = correctInputs.map { it.displayAnswers!!.joinToString(" 或 ") }.joinToString(" , ")
                val labelView = QuestionFooterLabelView(context)
                labelView.setPadding(context.dip(10), 0, context.dip(10), 0)
                labelView.setMessage(message)
                section.setSection("正确答案", labelView)
                section.setPadding(0, context.dip(5), 0, context.dip(5))

                sections.add(section)
            }

            val explainNodes = currentPage.findQuestionExplainNode(listOf(question))
            if (explainNodes.isNotEmpty()) {
                val content = SummaryListView(context)
                content.populate(explainNodes, props)

                val section = ContentSectionView(context)
                section.setSection("答案详解", content)
                section.setPadding(0, context.dip(5), 0, context.dip(5))

                sections.add(section)
            }

            return if (sections.isEmpty()) null else sections
        }

        return if (sections.isEmpty()) null else sections
    }

    fun buildPromptSections(props: QuestionProps): List<LinearLayout>? {
        val presenter = props.presenter!!
        // Feedback and audio are shown only in auto-advance mode.
        if (!presenter.autoAdvance) {
            return null
        }

        var question = props.question

        var feedbackView = QuestionFeedbackView(context)
        feedbackView.fillFeedback(props, this.presenter, question)

        var sections = ArrayList<LinearLayout>()
        // An empty feedback view is left out so that it adds no blank section.
        if (feedbackView.childCount != 0) {
            sections.add(feedbackView)
        }

        if (question.type == QuestionType.dialog || question.type == QuestionType.speech) {
            this.audioView = SpeakableResultView(context).apply {
                // The context must be a BaseActivity, or the cast throws ClassCastException.
                val activity = context as BaseActivity
                items = buildAudioItems()
                onError = { activity.alertError(it) }
                audioPlayer = presenter.player
            }
            sections.add(audioView!!)
        }

        return if (sections.isEmpty()) null else sections
    }

    /**
     * Yields one "你的答案" section for dialog or speech questions and null for every other type.
     */
    fun buildYourAnswerSections(props: QuestionProps): List<LinearLayout>? {
        val presenter = props.presenter!!
        val question = props.question

        if (question.type == QuestionType.dialog || question.type == QuestionType.speech) {
            this.audioView = SpeakableResultView(context).apply {
                val activity = context as BaseActivity
                items = buildAudioItems()
                onError = { activity.alertError(it) }
                audioPlayer = presenter.player
            }

            val section = ContentSectionView(context)
            section.setSection("你的答案", audioView!!)

            return mutableListOf(section)
        }

        return null
    }

    /**
     * Segment 1 plays the suite media from highlightPosition to recordPosition. Each input with an
     * answer audio URL follows. Segment 99 plays the media from recordPosition on. Any null among
     * suiteId, the found suite, its mediaUrl, highlightPosition or recordPosition throws.
     */
    fun buildAudioItems(): List<AudioSegment> {
        val presenter = props.presenter!!
        val question = props.question

        val suite = presenter.suiteRegistry.idIndex.findLast(question.suiteId!!)!!
        val defaultMediaUrl = suite.mediaUrl!!

        val inputs = this.presenter.collectInputs(question)
        val audioSegments = ArrayList<AudioSegment>()

        audioSegments.add(AudioSegment(1, question.highlightPosition!!, question.recordPosition, defaultMediaUrl))

        // Recorded answers follow the prompt segment, numbered from 2
        inputs.forEachIndexed { index, input ->
            if (input.answerAudioUrl != null) {
                // The number is index + 2 over all inputs, so inputs without audio leave gaps,
                // e.g. 2, 4.
                audioSegments.add(AudioSegment(index + 2, 0.0, null, input.answerAudioUrl!!, false))
            }
        }

        // Closing segment plays the remainder of the media after the record position
        val lastAudioSegment = AudioSegment(99, question.recordPosition!!, null, defaultMediaUrl)
        if (question.mediaDuration != null) {
            // With mediaDuration 30, highlightPosition 5 and recordPosition 12, the end is 30 −
            // (12 − 5) + 12 = 35, i.e. mediaDuration + highlightPosition.
            lastAudioSegment.endedSecond = question.mediaDuration!!.toDouble() - (question.recordPosition!! - question.highlightPosition!!) + question.recordPosition!!
        }
        audioSegments.add(lastAudioSegment)

        return audioSegments
    }
}
