/*
 * Shows one error-bag record (a stored answer) as a page of the record pager and lets the student
 * review it. The host RecordPageActivity supplies the paged records, and the fragment waits for
 * the record at its own position. When it arrives, a TestableState is set up with the student's
 * answers, and the question, suite, solution and option views are built inside parentLayout once
 * it has been measured. The bottom RecordDetailView carries a toggle that slides a details panel
 * in and out. That panel has a remove-from-error-bag request and audio segments whose end times
 * come from preparing each distinct audio url one at a time. Audio is paused when the page is
 * hidden and released when its view is destroyed.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.core.PagedList
import com.ll100.leaf.client.ErrorbagDeleteRequest
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.common.putInto
import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Suite
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.AnswerDisplayMode
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.OptionItemView
import com.ll100.leaf.ui.common.testable.PropsContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionSuiteView
import com.ll100.leaf.ui.common.testable.ShowAnswerOption
import com.ll100.leaf.ui.common.testable.TestableState
import com.ll100.leaf.ui.common.testable.VideoSuiteView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

/**
 * Pager page for a single Answer. Its arguments hold "position" and "schoolbook", and its host
 * must be a RecordPageActivity, because both newInstance and onFirstViewCreated cast to that type.
 */
@Version(R.layout.fragment_record_page)
class RecordFragment : BaseFragment() {
    val audioControlPanelView: AudioControlPanelView by bindView(R.id.record_source_audio)
    val recordDetailView: RecordDetailView by bindView(R.id.record_detail_view)
    val parentLayout: LinearLayout by bindView(R.id.record_parent_layout)

    /**
     * Shared with the host activity and read in onFirstViewCreated, so it is set before
     * onViewReady uses it.
     */
    lateinit var errorbagRecordPaginations: PagedList<Answer>
    lateinit var testPaperView: RecordPageActivity
    lateinit var questionContentView: PropsContainerView
    lateinit var presenter: TestableState
    /**
     * When true, the remove button is swapped for a text view; it becomes true after a successful
     * delete request.
     */
    private var removed = false
    /**
     * Stays -1 until onFirstViewCreated reads the argument, which falls back to 0 when the key is
     * missing.
     */
    var position: Int = -1
        private set
    lateinit var schoolbook: Textbook
    private var answerInputs: List<QuestionAnswer> = ArrayList()
    /**
     * Holds the chain that looks up audio durations, so onDestroyView can dispose it and release
     * any player still preparing.
     */
    private var audioDurationDisposable: Disposable? = null

    companion object {

        /**
         * The context must be a RecordPageActivity, or the cast throws ClassCastException; the
         * position and textbook go into arguments so they survive recreation.
         */
        fun newInstance(position: Int, context: Context, schoolbook: Textbook): RecordFragment = RecordFragment().also {
            it.testPaperView = context as RecordPageActivity
            it.arguments = bundleOf(
                    "position" to  position,
                    "schoolbook" to schoolbook
            )
        }
    }

    fun setRemoved(removed: Boolean) {
        this.removed = removed
    }

    override fun onFirstViewCreated() {
        // Reads the page index and textbook back from arguments, and takes the record list from
        // the host activity.
        position = arguments.getInt("position", 0)
        // A fragment the system restores skips newInstance, so the host is taken here too.
        testPaperView = activity as RecordPageActivity
        errorbagRecordPaginations = testPaperView.errorbagRecordPaginations
        schoolbook = arguments.getSerializable("schoolbook") as Textbook
    }

    /**
     * The details content starts hidden, so the panel opens collapsed with the "open" label.
     */
    override fun onViewReady() {
        recordDetailView.contentLayout.visibility = View.GONE

        recordDetailView.detailOpenText.text = "打开题目详解"

        // A new TestableState is made for each view, so its player and answer map belong to this
        // page only.
        presenter = TestableState(userBaseActivity)
        // Wrapping the body in a subscriber sends exceptions thrown synchronously in the success
        // callback to alertError instead of crashing.
        Observable.just("OK").subscribe({
            errorbagRecordPaginations.whenItemLoaded(position, 0L) { record ->
                val question = record.question
                val suite = record.questionSuite
                val interpretation = record.interpretation
                // The interpretation is built before being set as the presenter's current page.
                interpretation.build()

                answerInputs = record.answerInputs

                // Review mode: answers are shown and auto-advance is off.
                presenter.autoAdvance = false
                presenter.isPlaying = true
                presenter.showAnswers = true

                if (suite != null) {
                    presenter.suiteRegistry.addItem(suite)
                }

                // Keys the student's inputs by questionInputId; a later input with the same id
                // replaces an earlier one.
                var userInputs = hashMapOf<Long, QuestionAnswer>()
                for (input in answerInputs) {
                    userInputs = userInputs.putInto(input.questionInputId, input)
                }
                presenter.answerMap = userInputs
                presenter.currentPage = interpretation

                // Clears old children before the posted build, so a second load does not duplicate
                // views.
                parentLayout.removeAllViews()
                // Posting waits for layout, so measuredWidth is the real width passed to
                // QuestionProps instead of 0.
                parentLayout.post {
                    val props = QuestionProps(
                            17.0f,
                            parentLayout.measuredWidth,
                            question,
                            question.suitePosition,
                            presenter,
                            record.question.id,
                            ContextCompat.getColor(userBaseActivity, R.color.testable_text_color),
                            null,
                            false,
                            true
                    )

                    // Child order is: video suite view, suite view (unless hidden), question
                    // content, solution, then options; dispatchEvent walks the children in this
                    // order.
                    if (suite != null && suite.mediaType == MediaType2.video) {
                        addSuiteView(suite, props.parentWidth)
                    }

                    // Wires the detail panel and audio lookup before the question views are added.
                    setupQuestion(props, record)

                    if (suite != null) {
                        if (!suite.hide) {
                            val bd1 = QuestionSuiteView(userBaseActivity, props)
                            bd1.bindSuite(suite)
                            parentLayout.addView(bd1)
                        }
                    }
                    questionContentView = PropsContainerView(userBaseActivity, null)
                    questionContentView.renderContent(props)
                    parentLayout.addView(questionContentView)

                    // Calls resetChildren on every direct PropsContainerView child added so far;
                    // the solution and option views come after this loop.
                    for (nextInt in 0 until parentLayout.childCount) {
                        val childAt = parentLayout.getChildAt(nextInt)
                        if (childAt is PropsContainerView) {
                            childAt.resetChildren()
                        }
                    }

                    if (question.formattedSolution != null) {
                        addQuestionView(props)
                    }

                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        for (option in question.options) {
                            val optionItemView = OptionItemView(userBaseActivity)
                            optionItemView.bindOption(option, props)
                            parentLayout.addView(optionItemView)
                        }
                    }
                }

                // Runs outside the posted block, so the audio panel is set up before the question
                // views exist.
                showRecord(record)
            }
        }, {error ->
            userBaseActivity.alertError(error)
        })
    }

    /**
     * The detail header's tag holds the toggle state: 100 means collapsed and 200 means expanded.
     */
    private fun setupDetailToggle() {
        recordDetailView.detailLayout.tag = 100
        recordDetailView.detailLayout.setOnClickListener {
            // Height is read before the content is made visible; once the panel has been opened it
            // stays visible, so on close this is the full expanded height.
            val recordViewHeight = recordDetailView.height

            recordDetailView.contentLayout.visibility = View.VISIBLE
            // Posted so that, after the content becomes visible, the panel height used for padding
            // has been measured.
            recordDetailView.post {
                if (recordDetailView.detailLayout.tag == 100) {
                    recordDetailView.translationY = 0f
                    recordDetailView.detailOpenText.text = "关闭题目详解"
                    recordDetailView.detailLayout.tag = 200

                    // Bottom padding equal to the panel height keeps the last question views from
                    // being covered by the panel.
                    parentLayout.setPadding(0, 0, 0, recordDetailView.height)
                    dispatchEvent(ShowAnswerOption(true))

                    val animation = AnimationUtils.loadAnimation(activity, R.anim.pop_enter_anim)
                    recordDetailView.startAnimation(animation)
                } else {
                    parentLayout.setPadding(0, 0, 0, 0)
                    recordDetailView.detailOpenText.text = "打开题目详解"
                    // Slides the panel down so only the header strip stays visible; for example, a
                    // height of 600 and a header of 80 give translationY 520.
                    val f = recordViewHeight.toFloat() - recordDetailView.detailLayout.height.toFloat()
                    recordDetailView.translationY = f
                    recordDetailView.detailLayout.tag = 100
                    dispatchEvent(ShowAnswerOption(false))
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.pop_exit_anim)
                    recordDetailView.startAnimation(animation)
                }
            }
        }
    }

    /**
     * Renders the solution in its own container with questionNo cleared, using a copy so the
     * shared props keep their number.
     */
    private fun addQuestionView(props: QuestionProps) {
        val questionView = LinearLayout(userBaseActivity)
        val questionContentView = PropsContainerView(userBaseActivity, null)
        val solutionProps = props.duplicate()
        solutionProps.questionNo = null
        questionContentView.renderSolution(solutionProps)
        questionView.addView(questionContentView)
        parentLayout.addView(questionView)
    }

    /**
     * Called again after a successful delete, so the same method switches the view into its
     * removed state.
     */
    private fun configureRemoveButton(record: Answer) {
        if (removed) {
            recordDetailView.removeButtton.visibility = View.GONE
            recordDetailView.removeTextView.visibility = View.VISIBLE
        } else {
            recordDetailView.removeButtton.visibility = View.VISIBLE
            recordDetailView.removeTextView.visibility = View.GONE

            recordDetailView.removeButtton.setOnClickListener {
                val builder = AlertDialog.Builder(userBaseActivity)
                builder.setCancelable(false)
                builder.setMessage("确定要将错题移出错题袋")
                builder.setPositiveButton("确定") { _, which ->
                    userBaseActivity.showProgress("正在移除")
                    // The button is disabled while the request runs; doAfterTerminate enables it
                    // again and closes the progress dialog on both success and error.
                    recordDetailView.removeButtton.isEnabled = false
                    val request = ErrorbagDeleteRequest().apply {
                        buildMultipartBuilder().setSchoolbook(schoolbook).setQuestionIds(listOf(record.question.id))
                    }
                    userBaseActivity.executeRequest(request)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doAfterTerminate(Action {
                                recordDetailView.removeButtton.isEnabled = true
                                userBaseActivity.dismissDialog()
                            })
                            .subscribe(Consumer<String> {
                                setRemoved(true)
                                configureRemoveButton(record)
                            }, Consumer<Throwable> {error ->
                                userBaseActivity.alertError(error)
                            })
                }
                builder.setNegativeButton("取消") { _, which -> }
                userBaseActivity.showBuilderDialog(builder)
            }
        }
    }

    /**
     * Sends the display mode only to direct children that are PropsContainerView or
     * OptionItemView; other children ignore it.
     */
    fun dispatchEvent(event: AnswerDisplayMode) {
        for (nextInt in 0 until parentLayout.childCount) {
            val childAt = parentLayout.getChildAt(nextInt)
            if (childAt is PropsContainerView) {
                childAt.dispatchEvent(event)
            }
            if (childAt is OptionItemView) {
                childAt.onCheckResult(event)
            }
        }
    }

    /**
     * The audio panel appears only when findAudioSuite returns a suite; the control state is
     * synced with whatever state the presenter's player is already in.
     */
    fun showRecord(record: Answer) {
        val suite = findAudioSuite(record)
        val player = presenter.player
        if (suite == null) {
            audioControlPanelView.visibility = View.GONE
        } else {
            audioControlPanelView.visibility = View.VISIBLE
            handlePlayerState(player.state)
            if (arrayListOf(PlayerEvent.PLAYING, PlayerEvent.PAUSED).contains(player.state)) {
                // The suite's mediaDuration is used as the total when set, otherwise the player's
                // own duration.
                audioControlPanelView.updateProgress(player.position, suite.mediaDuration?.toDouble() ?: player.duration)
            } else {
                audioControlPanelView.resetProgress()
            }

            setupPlayer(player, suite)
            audioControlPanelView.bind(suite, presenter)
        }
    }

    fun setupPlayer(player: AudioPlayer, suite: Suite) {
        // The total is fixed when the subscription is made; if mediaDuration is null, the player's
        // duration at this moment is used.
        val totalSecond = suite.mediaDuration?.toDouble() ?: player.duration
        PlayerEvents.timeUpdate(player).subscribe(Consumer<Double> {
            audioControlPanelView.updateProgress(it, totalSecond)
            // Playback is capped at mediaDuration; with 30 and a tick at 30.2, the player pauses,
            // rewinds to 0 and the bar resets.
            if (suite.mediaDuration != null && it > suite.mediaDuration!!) {
                player.pause()
                player.seekTo(0.0)
                audioControlPanelView.updateProgress(0.0, totalSecond)
            }
        })
        PlayerEvents.event(player).subscribe(Consumer<PlayerEvent> { handlePlayerState(it) }, Consumer<Throwable> { error ->
            userBaseActivity.alertError(error)
        })
    }

    /**
     * States other than PLAYING, PAUSED and ENDED leave the panel unchanged.
     */
    fun handlePlayerState(event: PlayerEvent) {
        if (event == PlayerEvent.PLAYING) {
            audioControlPanelView.showPlaying()
        } else if (event == PlayerEvent.PAUSED) {
            audioControlPanelView.showPaused()
        } else if (event == PlayerEvent.ENDED) {
            audioControlPanelView.reset()
        }
    }


    /**
     * Returns the suite only when it is audio and has a url, so a null result hides the audio
     * panel.
     */
    fun findAudioSuite(record: Answer): Suite? {
        val questionSuite = record.questionSuite
        if (questionSuite?.mediaType == MediaType2.audio && questionSuite.mediaUrl != null) {
            return questionSuite
        }
        return null
    }

    /**
     * Shows the correct answer in the detail panel, then looks up durations for any segments
     * missing an end time.
     */
    private fun setupQuestion(props: QuestionProps, record: Answer) {
        setupDetailToggle()
        configureRemoveButton(record)
        recordDetailView.translationY = 0f

        recordDetailView.showCorrectAnswer(props)

        val items = collectAudioItems(record)
        // With no audio there is nothing to time, so no players are created.
        if (items.isEmpty()) return

        // Each url is only released to the next step after the previous one has been prepared
        val gate = BehaviorSubject.createDefault(1)
        // Zip pairs the nth distinct url with the nth gate emission; the default 1 releases the
        // first url, and each PREPARED releases the next, so one player prepares at a time.
        audioDurationDisposable = Observable.zip(Observable.fromIterable(items.map { it.audioUrl }.distinct()), gate,
                BiFunction<String, Int, String> { url, _ -> url })
                .flatMap(Function<String, Observable<Pair<String, Double>>> {
                    val findAudioUrl = it
                    val player = AudioPlayer()
                    val uri = Uri.parse(findAudioUrl)
                    player.prepare(uri)

                    // Only the first PREPARED event is used; the duration is read, the player is
                    // released, and the gate then lets the next url through.
                    PlayerEvents.eventIn(player, PlayerEvent.PREPARED).take(1L).map(Function<PlayerEvent, Pair<String, Double>> {
                        val f = player.duration
                        player.release()
                        gate.onNext(1)
                        Pair(findAudioUrl, f)
                    }).doOnError(Consumer<Throwable> { player.release() })
                            .doOnDispose(Action { player.release() })
                })
                .reduce(hashMapOf<String, Double>(), BiFunction<HashMap<String, Double>, Pair<String, Double>, HashMap<String, Double>> { collector, pair ->
                    collector.put(pair.first, pair.second)
                    collector
                })
                .subscribe(Consumer<HashMap<String, Double>> {
                    // Only segments with no end time are filled, so a precomputed end such as the
                    // tail segment's is kept.
                    items.forEach { item ->
                        if (item.endedSecond == null) {
                            item.endedSecond = it[item.audioUrl]
                        }
                    }

                    // Keeps segments longer than 3 seconds; a segment from 0.0 to 2.5 is dropped.
                    val timedSegments = items.filter { it.endedSecond!! - it.beginSecond > 3 }
                    recordDetailView.loadItems(timedSegments,  {error ->
                        userBaseActivity.alertError(error)
                    })
                }, Consumer<Throwable> {
                    // A failure in any prepare ends the whole lookup and finishes the screen.
                    userBaseActivity.alertErrorThenFinish(it)
                })
    }

    /**
     * Builds segments in this order: the question audio from highlightPosition to recordPosition,
     * each answer recording from 0, and then the tail of the question audio from recordPosition.
     */
    fun collectAudioItems(record: Answer): List<AudioSegment> {
        var audioUrl: String? = null

        val question = record.question
        // Question audio applies only to dialog questions with an audio suite; highlightPosition
        // and recordPosition must then be non-null, or the !! throws.
        if (record.questionSuite?.mediaType == MediaType2.audio && question.type == QuestionType.dialog) {
            audioUrl = record.questionSuite!!.mediaUrl
        }

        val timedSegments = ArrayList<AudioSegment>()

        if (audioUrl != null) {
            timedSegments.add(AudioSegment(1, question.highlightPosition!!, question.recordPosition, audioUrl))
        }

        val answerInputs = record.answerInputs
        // With no inputs the range is 0..-1, which is empty, so no answer segments are added.
        for (i in 0..(answerInputs.size - 1)) {
            val answer = answerInputs[i]
            if (answer.answerAudioUrl != null) {
                timedSegments.add(AudioSegment(i + 2, 0.0, null, answer.answerAudioUrl!!))
            }
        }

        if (audioUrl != null) {
            val audioSegment = AudioSegment(99, question.recordPosition!!, null, audioUrl)
            audioSegment.audioUrl = audioUrl
            if (question.mediaDuration != null) {
                // This simplifies to mediaDuration + highlightPosition; with duration 60,
                // highlight 10 and record 25, the result is 60 - 15 + 25 = 70.
                audioSegment.endedSecond = question.mediaDuration!!.toDouble() - (question.recordPosition!! - question.highlightPosition!!) + question.recordPosition!!
            }
            timedSegments.add(audioSegment)
        }
        return timedSegments
    }

    /**
     * The caller passes the measured layout width as the second argument.
     */
    fun addSuiteView(suite: Suite, index: Int) {
        val suiteView = VideoSuiteView(userBaseActivity)
        suiteView.bind(suite, index)
        parentLayout.addView(suiteView)
    }

    /**
     * Pausing both players and all video players stops sound from a page that is no longer shown.
     */
    override fun onHide() {
        super.onHide()
        recordDetailView.audioPlayer.pause()
        presenter.player.pause()
        cn.jzvd.JZVideoPlayer.releaseAllVideos()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing the lookup releases any player still preparing through doOnDispose, before the
        // detail and presenter players are released.
        audioDurationDisposable?.dispose()
        recordDetailView.audioPlayer.release()
        presenter.player.release()
        cn.jzvd.JZVideoPlayer.releaseAllVideos()
    }
}
