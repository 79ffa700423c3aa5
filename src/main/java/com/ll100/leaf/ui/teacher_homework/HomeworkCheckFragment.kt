/*
 * Shows one student's answer to one paper entry so a teacher can check it. The entry, submission,
 * participant and optional suite are read from the fragment arguments, and the question is
 * rendered read-only with its answers shown. For dialog questions it also offers playback of the
 * recorded answer audio. The content is built only after the content layout has been measured.
 * Every tap on the audio button runs the swappable clickAction, which the player's state events
 * rewrite, so one button starts, pauses, resumes and restarts playback. All player subscriptions
 * live in one CompositeDisposable, which each new playback and onDestroy clear.
 */
package com.ll100.leaf.ui.teacher_homework

import kotterknife.bindView
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.common.putInto
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.WorkathonParticipation
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.BaseProps
import com.ll100.leaf.ui.common.testable.SummaryListView
import com.ll100.leaf.ui.common.testable.OptionListView
import com.ll100.leaf.ui.common.testable.PropsContainerView
import com.ll100.leaf.ui.common.testable.QuestionAnswerLayout
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionSuiteView
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.TestableState
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@Version(R.layout.fragment_teacher_homework_check)
class HomeworkCheckFragment : BaseFragment() {

    val nameTextView: TextView by bindView(R.id.check_name_text)
    val scoreTextView: TextView by bindView(R.id.check_score_text)

    val audioPlayerLayout: RelativeLayout by bindView(R.id.homework_check_player_layout)
    val progressBar: CircularProgressBar by bindView(R.id.homework_check_progress_bar)
    val audioButton: ImageButton by bindView(R.id.homework_check_image_button)
    val withoutAudioText: TextView by bindView(R.id.homework_without_audio_text)


    val checkAudioLayout: LinearLayout by bindView(R.id.homework_check_audio_layout)
    val contentLayout: LinearLayout by bindView(R.id.homework_content_layout)
    /**
     * These are filled in onViewReady from the arguments; reading them before then throws because
     * they are lateinit.
     */
    lateinit var entry: PaperEntry
    lateinit var answerSheet: PaperSubmission
    lateinit var workathoner: WorkathonParticipation
    /**
     * Stays null when the caller passed no suite; only onViewReady assigns it.
     */
    var suite: Suite? = null
        private set

    /**
     * Holds every player subscription; startPlayback clears it first, so only the latest playback
     * drives the UI.
     */
    private val disposables = CompositeDisposable()

    lateinit var audioPlayer: AudioPlayer
    // Invoked when the audio button is tapped; replaced as the playback state changes
    private var clickAction: () -> Unit = {}
    // Loads and plays the answer audio from the start
    private var prepareAction: () -> Unit = {}

    override fun onViewReady() {

        // The keys must match the ones newInstance writes; a missing non-null argument fails the
        // cast.
        entry = arguments.getSerializable("questionEntry") as PaperEntry
        answerSheet = arguments.getSerializable("answerSheet") as PaperSubmission
        workathoner = arguments.getSerializable("workathoner") as WorkathonParticipation
        // The cast is nullable, so a stored null suite simply leaves suite as null.
        suite = arguments.getSerializable("suite") as Suite?


        nameTextView.text = "答卷人: ${workathoner.student!!.name}"
        scoreTextView.text = "总分值 ${entry.questionScore}"

        // The player must exist before setupAudio, because the actions it installs call into
        // audioPlayer.
        audioPlayer = AudioPlayer()
        val question = entry.question

        // buildContent only posts its work, so the question views appear after this method has
        // returned.
        buildContent()

        // Looks up the first submitted input for this question; with no match, answer and audioUrl
        // are both null.
        val answer = answerSheet.userInputs.firstOrNull {
            it.questionId == question!!.id
        }
        val audioUrl = answer?.answerAudioUrl
        // Only dialog questions get the audio section; any other type, or a null question, hides
        // it.
        if (question?.type != QuestionType.dialog) {
            checkAudioLayout.visibility = View.GONE
        } else {
            setupAudio(audioUrl)
        }

    }

    private fun setupAudio(audioUrl: String?) {
        checkAudioLayout.visibility = View.VISIBLE
        // With no URL, the "without audio" text replaces the player, but the button listener below
        // is still bound.
        if (audioUrl != null) {
            audioPlayerLayout.visibility = View.VISIBLE
        } else {
            withoutAudioText.visibility = View.VISIBLE
        }

        // The listener always calls whatever clickAction holds at tap time, so reassigning
        // clickAction changes the button's behaviour without rebinding it.
        audioButton.setOnClickListener { clickAction() }

        // Hands the URL to startPlayback on the main thread, because startPlayback touches views.
        prepareAction = {
            Observable
                .just(audioUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String?> {
                    startPlayback(it)
                })
        }
        // The first tap starts playback; bindPlayerEvents replaces this action as the player
        // changes state.
        clickAction = {
            prepareAction()
        }
    }

    fun buildContent() {
        // Configures a read-only review state: no auto-advance, and answers visible.
        val testableState = TestableState(this.userBaseActivity)
        testableState.autoAdvance = false
        testableState.isPlaying = true
        testableState.showAnswers = true

        // The map is keyed by questionInputId, unlike onViewReady's lookup, which matches on
        // questionId.
        var answers = hashMapOf<Long, QuestionAnswer>()
        for (answer in this.answerSheet.userInputs) {
            answers = answers.putInto(answer.questionInputId, answer)
        }
        testableState.answerMap = answers
        // The submission must carry an interpretation, and it is built before becoming the current
        // page.
        val interpretation = this.answerSheet.interpretation!!
        interpretation.build()
        testableState.currentPage = interpretation

        // The post defers the work until layout so that measuredWidth is known. For example, 720px
        // measured at density 2 gives a questionWidth of 720 − 40 = 680.
        this.contentLayout.post {
            val questionWidth = contentLayout.measuredWidth - this.activity.dip(20)
            val textColor = ContextCompat.getColor(this.userBaseActivity, R.color.testable_text_color)
            // These base props are used only by the suite and plain formatted-content branches.
            val baseProps = BaseProps(17F, questionWidth, -1L, textColor)

            // Question entries get full question views, suite entries show the suite's formatted
            // content, and any other entry shows its own formatted content.
            if (entry.isQuestion) {
                val container = PropsContainerView(this.userBaseActivity, null)
                val question: Question = entry.question!!

                val props = QuestionProps(
                    17F,
                    questionWidth,
                    question,
                    entry.questionNo,
                    testableState,
                    entry.id,
                    ContextCompat.getColor(this.userBaseActivity, R.color.testable_text_color),
                    entry.questionScore,
                    manualCheck = true,
                    readOnly = true
                )
                container.renderContent(props)
                this.contentLayout.addView(container)
                // Only select and boolean questions list options; a textarea question shows its
                // text area with touch focus disabled so it cannot be edited.
                if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                    val optionListView = OptionListView(this.userBaseActivity)
                    optionListView.bindOptions(props)
                    this.contentLayout.addView(optionListView)
                }
                if (question.type == QuestionType.textarea) {
                    val textView = QuestionTextAreaView(this.userBaseActivity, props)
                    textView.bindQuestion()
                    textView.textArea.isFocusableInTouchMode = false
                    this.contentLayout.addView(textView)
                }
                // Nothing is added when bindWithExplanation returns null.
                val answerLayout = QuestionAnswerLayout(this.userBaseActivity).bindWithExplanation(props)
                if (answerLayout != null) {
                    this.contentLayout.addView(answerLayout)
                }

                // The suite view appears only when a suite exists and is not hidden; its title is
                // right-aligned and its divider removed.
                if (this.suite != null && !this.suite!!.hide) {
                    val suiteView = QuestionSuiteView(this.userBaseActivity, props)
                    suiteView.bindSuite(this.suite!!)

                    val layoutParams = LinearLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT)
                    layoutParams.gravity = Gravity.RIGHT
                    suiteView.titleLayout.layoutParams = layoutParams
                    suiteView.dividerView.visibility = View.GONE
                    this.contentLayout.addView(suiteView)
                }

            } else if (entry.type == EntryType.suite) {

                val suite = entry.suite!!
                addFormattedContent(suite.formattedContent, baseProps)

            } else {
                addFormattedContent(entry.formattedContent, baseProps)
            }

            // Once all views are added, each PropsContainerView refreshes its children; in this
            // method only the question branch adds one.
            for (i in 0 until this.contentLayout.childCount) {
                val it = this.contentLayout.getChildAt(i)
                if (it is PropsContainerView) {
                    it.refreshChildren()
                }
            }
        }
    }

    /**
     * Appends one SummaryListView that renders the records with the shared base props.
     */
    fun addFormattedContent(formattedContent: List<BaseRecord>, props: BaseProps) {
        val formattedContentView = SummaryListView(userBaseActivity)
        formattedContentView.populate(formattedContent, props)
        this.contentLayout.addView(formattedContentView)
    }

    private fun startPlayback(audioUrl: String?) {
        disposables.clear()
        // publish defers emission, so both subscribers in bindPlayerEvents are attached before
        // connect runs.
        val events = PlayerEvents.eventIn(
            audioPlayer,
            PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()

        val timeUpdate = PlayerEvents.timeUpdate(audioPlayer).publish()
        bindPlayerEvents(events, timeUpdate)

        // The pause icon shows immediately, while the audio is still loading.
        showPauseButton()

        val readyEvent = PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED)
        // Only the first PREPARED event counts: it connects the shared streams and starts playing.
        // An error before that resets the UI and alerts the user.
        disposables.add(readyEvent.take(1).subscribe(Consumer<PlayerEvent> {
            disposables.add(events.connect())
            disposables.add(timeUpdate.connect())
            audioPlayer.play()
        }, Consumer<Throwable> {
            resetAudioUi()
            userBaseActivity.alertError(it)
        }))

        // A null URL reaches prepare as a null Uri.
        val uri = if (audioUrl != null) Uri.parse(audioUrl) else null
        audioPlayer.prepare(uri)
    }

    private fun bindPlayerEvents(stateEvents: Observable<PlayerEvent>, progressEvents: Observable<Double>) {
        // The progress fraction is position divided by duration, e.g. 30 of 120 gives 0.25. Errors
        // on this stream are ignored.
        disposables.add(progressEvents.subscribe(Consumer<Double> {
            updateProgress(it / audioPlayer.duration)
        }, Consumer<Throwable> { }))
        // Each state sets the next tap's meaning: playing means pause, paused means resume, and
        // ended or error resets the UI and reloads from the start.
        disposables.add(stateEvents.subscribe(Consumer<PlayerEvent> {
            if (it == PlayerEvent.PLAYING) {
                showPauseButton()
                clickAction = { audioPlayer.pause() }
            } else if (it == PlayerEvent.PAUSED) {
                showResumeButton()
                clickAction = { audioPlayer.play() }
            } else if (it == PlayerEvent.ENDED) {
                resetAudioUi()
                clickAction = { prepareAction() }
            }
        }, Consumer<Throwable> {
            resetAudioUi()
            clickAction = { prepareAction() }
        }))

    }

    /**
     * The fraction becomes a whole percentage by truncation, e.g. 0.257 × 100 = 25.7 → 25. A null
     * argument throws.
     */
    fun updateProgress(progress: Double?) {
        progressBar.progress = (progress!! * 100).toInt().toFloat()
    }

    /**
     * Returns the button to its start icon and empties the bar; clickAction is left unchanged
     * here.
     */
    fun resetAudioUi() {
        progressBar.progress = 0f
        audioButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showResumeButton() {
        audioButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPauseButton() {
        audioButton.setImageResource(R.drawable.audio_pause_simple)
    }

    override fun onDestroy() {
        // Stops playback, drops player subscriptions and removes the built question views when the
        // fragment is destroyed.
        disposables.clear()
        // The player is paused after its subscriptions are cleared, so the resulting PAUSED state
        // no longer reaches the UI.
        audioPlayer.pause()
        this.contentLayout.removeAllViews()
        super.onDestroy()
    }

    companion object {

        /**
         * Only suite may be null; it is added with putSerializable so that a null value is still
         * stored under its key.
         */
        fun newInstance(questionEntry: PaperEntry,
                        answerSheet: PaperSubmission,
                        workathoner: WorkathonParticipation,
                        suite: Suite?
                        ): HomeworkCheckFragment {
            return HomeworkCheckFragment().apply {
                val bundle = bundleOf(
                    "questionEntry" to questionEntry,
                    "answerSheet" to answerSheet,
                    "workathoner" to workathoner
                )
                bundle.putSerializable("suite", suite)
                arguments = bundle
            }
        }
    }
}
