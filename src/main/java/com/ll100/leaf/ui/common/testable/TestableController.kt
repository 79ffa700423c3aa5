/*
 * Shows one page of a test paper as a fragment and runs a timed listen-and-record sequence over
 * its questions. The hosting TestablePageActivity provides the shared TestableState presenter, and
 * the page index comes from the arguments bundle. buildStages clears old answers, asks for
 * permissions, starts the speech engine, prepares the suite audio and fills positionedModes.
 * startPlayback then follows player time updates and switches to each queued mode once its
 * playback position is reached. Only one TestablePanelController is active at a time, swapped
 * through setMode, and while a run is active idle is false and paging is disabled.
 */
package com.ll100.leaf.ui.common.testable

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.widget.LinearLayout
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.AudioStore
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.vendor.SpeechEvaluator
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tt.SkEgnManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.util.HashMap
import java.util.LinkedList

@Version(R.layout.fragment_testpaper_dialog_page)
open class TestableController: BaseFragment(), Testable {

    companion object {
        /**
         * The activity is cast to TestablePageActivity, so any other Context throws. The position
         * goes into the arguments bundle and is only read back in onFirstViewCreated.
         */
        fun create(position: Int, activity: Context, isDownloaded: Boolean, editable: Boolean): TestableController {
            return TestableController().apply {
                this.containerActivity = activity as TestablePageActivity
                this.arguments = bundleOf("position" to position)
                // Later passed as readOnly to each question's props.
                this.showAnswer = isDownloaded
                this.editable = editable
            }
        }
    }

    lateinit var containerActivity: TestablePageActivity
    lateinit var presenter: TestableState


    private var currentMode: TestablePanelController? = null
    var showAnswer: Boolean = false
    var editable: Boolean = false
    /**
     * True while no run is in progress, so enabledStream lets the page change without asking.
     */
    var idle: Boolean = true
    open var position: Int = -1
    // playback positions (seconds) at which the next mode is entered
    var positionedModes: MutableList<Pair<Double, TestablePanelController>> = LinkedList()


    /**
     * Recording files keyed by a Long. The map is handed to SpeakableQuestionEvaluator, and
     * clearTempFiles deletes every listed file.
     */
    val tempFiles: MutableMap<Long, String> = HashMap()
    private val disposables = CompositeDisposable()

    val questionSpeakablePanel: QuestionSpeakablePanel by bindView(R.id.test_paper_page_speakable_view)
    val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content_layout)
    /**
     * The same player is prepared with the suite audio, watched for time updates and paused in
     * onPause.
     */
    val player = AudioPlayer()

    val currentPart: QuestionPage
        get() {
            // This throws when the page at `position` is not a `QuestionPage`.
            return (presenter.pages[position] as? QuestionPage)!!
        }

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        // Falls back to page 0 when the argument is missing. The presenter must be set here before
        // currentPart can be read.
        position = arguments!!.getInt("position", 0)
        presenter = containerActivity.presenter
    }

    override fun onViewReady() {
        contentLayout.removeAllViews()
        // Posted so the views are built after layout, when contentLayout.measuredWidth is known
        // and not still 0.
        contentLayout.post {
            val pageContent = currentPart

            pageContent.entries.forEach { entry ->
                val props = BaseProps(
                        textSize = 17f,
                        parentWidth = contentLayout.measuredWidth,
                        entryId = entry.id,
                        textColor = ContextCompat.getColor(userBaseActivity, R.color.testable_text_color)
                )

                // Question entries are sized to the screen width, not to the measured layout
                // width. An answer/explanation view follows only when bindWithExplanation returns
                // one.
                if (entry.isQuestion) {
                    val containerView = PropsContainerView(userBaseActivity, null)
                    val props = QuestionProps(
                            textSize = 17f,
                            parentWidth = DimensUtil.getScreenWidth(userBaseActivity),
                            question = entry.question!!,
                            presenter = presenter,
                            questionNo = entry.questionNo,
                            entryId = entry.id,
                            textColor = ContextCompat.getColor(userBaseActivity, R.color.testable_text_color),
                            score = entry.questionScore,
                            manualCheck = editable,
                            readOnly = showAnswer
                    )
                    containerView.renderContent(props)
                    contentLayout.addView(containerView)
                    QuestionAnswerLayout(userBaseActivity).bindWithExplanation(props)?.let { contentLayout.addView(it) }
                } else {
                    // Suite entries show the suite's own content, and any other entry shows its
                    // own.
                    val content = if (entry.type == EntryType.suite) entry.suite!!.formattedContent else entry.formattedContent
                    addFormattedContent(content, props)
                }
            }
        }
    }

    fun addFormattedContent(formattedContent: List<BaseRecord>, props: BaseProps) {
        SummaryListView(userBaseActivity).apply {
            populate(formattedContent, props)
            contentLayout.addView(this)
        }
    }

    override fun onShow() {
        super.onShow()

        val userAnswers = presenter.collectAllInputs(currentPart.questions)
        // The page counts as done only when the number of collected inputs equals the total inputs
        // of its questions. For example, questions with 3 and 2 inputs need 5 answers.
        if (userAnswers.size == currentPart.questions.flatMap { it.inputs }.size) {
            setMode(CompletedState())
        } else {
            showCompletion()
        }
    }


    override fun enabledStream(): Observable<Boolean> {
        if (idle) {
            return Observable.just(true)
        }

        // Emits true only when the dialog returns 0. The steps in doOnNext reset paging, answers,
        // temp files and the current mode.
        return containerActivity.confirmDialog("是否放弃该题？", " 放弃后将不保存", "确定", "取消")
            .map { it == 0 }
            .doOnNext {
                containerActivity.enablePaging()
                idle = true
                clearAnswerInputs()
                clearTempFiles()
                stopMode()
            }

    }

    override fun onHide() {
        super.onHide()
        stopMode()
    }

    override fun onPause() {
        super.onPause()
        player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopMode()

        // Clearing disposables also ends the time-update subscription started in startPlayback.
        SpeechEvaluator(userBaseActivity).release()
        disposables.clear()
    }

    /**
     * Each flatMap waits for the previous stage to emit. A denied permission, an engine error or a
     * missing suite audio ends the chain with a LeafException.
     */
    fun buildStages(): Observable<Any> {
        return Observable.just(0)
            .doOnNext {
                clearTempFiles()
                clearAnswerInputs()
            }
            .flatMap { requestMicPermission() }
            .flatMap { playSuiteAudio() }
            .flatMap { prepareHighlights() }
    }

    /**
     * Removes this page's inputs from the shared answerMap, which leaves other pages' answers in
     * place.
     */
    fun clearAnswerInputs() {
        presenter.collectAllInputs(currentPart.questions).forEach {
            presenter.answerMap.remove(it.questionInputId)
        }
    }

    /**
     * Each question entry adds two positions, highlight then record, in entry order. startPlayback
     * only looks at the head of the list, so the positions must rise in that order. A null
     * highlightPosition or recordPosition throws. For example, 12.0 and 20.0 give EntryPlayState
     * at 12s and CountdownRecordState at 20s.
     */
    fun prepareHighlights(): Observable<Any> {
        positionedModes.clear()
        currentPart.entries.forEach {
            if (!it.isQuestion) return@forEach

            val question = it.question!!
            positionedModes.add(Pair(question.highlightPosition!!, EntryPlayState(it)))
            positionedModes.add(Pair(question.recordPosition!!, CountdownRecordState(it)))
        }

        return Observable.just(0)
    }

    fun requestMicPermission(): Observable<Any> {
        return RxPermissions(userBaseActivity)
            .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
            .flatMap {
                if (it) initSpeechEngine()
                else Observable.error(LeafException("获取麦克风权限失败"))
            }
    }

    /**
     * Message codes 1 and 3 emit true, code 2 emits an error, and any other code is ignored. The
     * Handler uses the looper of the thread that subscribes.
     */
    fun initSpeechEngine(): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            SkEgnManager.getInstance(userBaseActivity).initEngine("cloud", object: Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    when (msg.what) {
                        1 -> emitter.onNext(true)
                        2 -> emitter.onError(LeafException("初始化音频识别引擎失败, 请退出重试!"))
                        3 -> emitter.onNext(true)
                    }
                }
            })
        }
    }

    fun playSuiteAudio(): Observable<Any> {
        // Checked first so a wrong page type becomes an error instead of an exception from
        // currentPart.
        if (presenter.pages[position] !is QuestionPage) {
            return Observable.error(LeafException("题目类型错误"))
        }

        val suite = presenter.suiteRegistry.idIndex.findLast(currentPart.question.suiteId!!) ?: return Observable.error(LeafException("找不到对应题集"))
        if (suite.mediaUrl == null) {
            return Observable.error(LeafException("题集不包含音频"))
        }

        return player.prepare(suite.mediaUrl?.let { Uri.parse(it) })
    }

    fun showCompletion() {
        setMode(PlayState())
    }

    /**
     * Needs prepareHighlights to have run first, because positionedModes.first() throws on an
     * empty list. Each time tick can start at most one queued mode.
     */
    fun startPlayback() {
        idle = false

        containerActivity.disablePaging()
        PlayerEvents.timeUpdate(player)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { seconds ->
                positionedModes.firstOrNull()?.let {
                    if (it.first <= seconds) {
                        playPair(it)
                    }
                }
            }, IgnoreErrorConsumer)
            .addTo(disposables)

        currentPart.entries.find { it.type == EntryType.suite }?.also {
            selectEntry(it)
        }

        // Plays from 0 up to the first queued position.
        setMode(TimedPlayState(0.0, positionedModes.first().first))
    }

    /**
     * The pair is removed before its mode starts, so a later tick cannot start it again.
     */
    private fun playPair(it: Pair<Double, TestablePanelController>) {
        positionedModes.remove(it)
        setMode(it.second)
    }

    fun restartPage() {
        setMode(CompletedState())
        containerActivity.enablePaging()
        idle = true
    }

    fun moveToQuestion(question: Question) {
        setMode(RecordingState(question, userBaseActivity.settings.recordingDir))
    }


    /**
     * With no entry, -1 is sent as the id.
     */
    fun selectEntry(entry: PaperEntry?) {
        dispatchEvent(EntryRef(entry?.id ?: -1L))
    }

    /**
     * Only PropsContainerView and SummaryListView children get the event, and other views are
     * skipped.
     */
    fun dispatchEvent(event: AnswerDisplayMode) {
        (0 until contentLayout.childCount).map { contentLayout.getChildAt(it) }.forEach { view ->
            when (view) {
                is PropsContainerView -> {
                    view.dispatchEvent(event)
                }

                is SummaryListView -> {
                    view.dispatchEvent(event)
                }
            }
        }
    }

    /**
     * Calls onDestroy, while setMode calls onStop on the mode it replaces.
     */
    fun stopMode() {
        currentMode?.onDestroy(this)
        currentMode = null
    }

    /**
     * The old mode is stopped before the new one gets applyTheme and then onStart.
     */
    fun setMode(mode: TestablePanelController) {
        currentMode?.onStop(this)
        currentMode = mode
        currentMode!!.applyTheme(this)
        currentMode!!.onStart(this)
    }

    /**
     * Deletes each file before emptying the map, so no path is lost before it is deleted.
     */
    fun clearTempFiles() {
        tempFiles.forEach {(_, path) ->
            AudioStore.deleteFile(path)
        }
        tempFiles.clear()
    }

    /**
     * With modes still queued, this skips toward the next one. For example, with the next mode at
     * 20.0 and the player at 18.5, 1.5s is left, which is more than 1.0, so it plays until then.
     * At 19.5 the mode starts at once. With no modes left, evaluation starts once 3s or less of
     * the audio remains.
     */
    open fun onPlayClicked() {
        val firstMode = positionedModes.firstOrNull()
        firstMode?.also {
            playingOrChangeMode(1.0, firstMode.first) {
                playPair(firstMode)
            }
            return
        }

        val audioFile = userBaseActivity.settings.recordingDir
        playingOrChangeMode(3.0) {
            setMode(SpeakableQuestionEvaluator(tempFiles, currentPart, presenter, audioFile, this))
        }
    }

    fun playingOrChangeMode(sec: Double, secPlaystop: Double? = null, callback: () -> Unit) {
        // stopPosition is the time left until the nearer of the given stop and the end of the
        // audio. For example, a stop of 20.0, a duration of 60 and a position of 18.5 give 1.5.
        val stopPosition = listOfNotNull(secPlaystop, player.duration).min() - player.position

        // 提前暂停播放
        if (stopPosition > sec) {
            setMode(TimedPlayState(player.position, stopPosition))
        } else {
            callback()
        }
    }
}

/**
 * Passing this as the error consumer keeps RxJava from reporting an unhandled error when the
 * time-update stream fails.
 */
private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
