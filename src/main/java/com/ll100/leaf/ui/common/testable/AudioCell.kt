/*
 * Shows one page of a test as a fragment inside a ScrollControlViewPager, and saves the answers
 * given on that page into the shared TestableState. onViewReady clears contentLayout and posts a
 * PageRenderer, which stacks question, option, text area, attachment, solution and formatted
 * content views for each entry of the page. Answer input flows from those views through saveAnswer
 * into presenter.answerMap, and then onCurrentInput moves on to the next input or the next pager
 * page. Events such as ShowAnswerOption or AttachmentsEvent go out to the rendered children
 * through dispatchEvent. When the page is tied to an audio suite, a second path binds the shared
 * presenter.player to audioControlPanelView through an Rx subscription that is renewed on show and
 * dropped on hide or destroy.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.BaseRecord
import com.ll100.leaf.model.Element
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.FileUpload
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.QuestionInput
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import cn.jzvd.JZVideoPlayer
import com.zhihu.matisse.Matisse
import kotterknife.bindView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@Version(R.layout.fragment_testpaper_page)
open class AudioCell : BaseFragment(), DetailsCallback, TestableBridge, Testable {

  val containerLayout: RelativeLayout by bindView(R.id.web_view_container_layout)

  val linearLayout: LinearLayout by bindView(R.id.linearLayout)

  val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content)

  val audioControlPanelView: AudioControlPanelView by bindView(R.id.homework_answer_audio)

  /**
   * Found again by findAudioSuite on every initAudioPanel and refreshAudioPanel, and read inside
   * the bindPlayer callback on each time update.
   */
  var suite: Suite? = null
    private set
  /**
   * addSolutionView assigns this each time it runs, so on a page with several solutions it holds
   * the last one created.
   */
  var solutionLayout: LinearLayout? = null
    private set

  /**
   * presenter and viewPager are set by newInstance. page is set only in onViewReady, and only for
   * a QuestionPage, yet onCurrentInput and findNextInput read it.
   */
  lateinit var presenter: TestableState
  lateinit var viewPager: ScrollControlViewPager
  lateinit var page: QuestionPage
  /**
   * Stays -1 until onFirstViewCreated reads it from the arguments, where a missing key gives 0.
   */
  open var position: Int = -1
  var attachmentsEnabled: Boolean = false
  var eventHandler: SpeakableResultView? = null
  var solutionVisible: Boolean = false
  var readOnly: Boolean = false
  /**
   * Time update subscription to the shared player. A new bindPlayer disposes it, and so do onHide,
   * onDestroy and refreshAudioPanel when the page has no audio suite.
   */
  private var playerDisposable: Disposable? = null

  override fun onFirstViewCreated() {
    position = arguments!!.getInt("position", 0)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The Matisse picker result becomes a list of FileUpload values with only fileUrl set. A
    // solution held back at render time because attachments were enabled is shown here when
    // solutionVisible is true.
    if (requestCode == QuestionAttachmentsView.requestCode && resultCode == RESULT_OK) {
      val paths = Matisse.obtainPathResult(data)
      val event = AttachmentsEvent(paths.map { FileUpload().apply { fileUrl = it }})
      solutionLayout?.apply {
        if (solutionVisible) {
          visibility = View.VISIBLE
        }
      }
      dispatchEvent(event)
    }
  }

  override fun onViewReady() {
    // A page shown as an EntryPreview is centred on a gray background. Other pages are aligned to
    // the top and turn gray only while presenter.isPlaying is true.
    val p = presenter.pages[position]
    if (p is EntryPreview) {
      contentLayout.gravity = Gravity.CENTER_VERTICAL
      containerLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.header_bg_gray))
    } else {
      contentLayout.gravity = Gravity.TOP
      if (presenter.isPlaying) {
        linearLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.header_bg_gray))
        containerLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.header_bg_gray))
      } else {
        linearLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.white))
        containerLayout.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.white))
      }
    }

    if (p is QuestionPage) {
      page = presenter.pages[position] as QuestionPage
    }

    // The old children are removed before rendering, so a second onViewReady does not stack
    // duplicates. Both runnables are posted and run in queue order, so ShowAnswerOption reaches
    // the views PageRenderer has just added.
    contentLayout.removeAllViews()
    contentLayout.post(PageRenderer(p))
    contentLayout.post { dispatchEvent(ShowAnswerOption(presenter.autoAdvance)) }

    refreshAudioPanel()
  }

  /**
   * Builds the views for each entry in this order: question, attachments, solution, options or
   * text area, suite content, answer explanation. Non-question entries get only formatted content.
   * The text width is the measured width minus 20dp; for example, 720px at density 2 gives 720 -
   * 40 = 680.
   */
  inner class PageRenderer(private val testPage: TestPage): Runnable {

    override fun run() {
      testPage.entries.forEach { entry ->
        val viewWidth = contentLayout.measuredWidth - activity.dip(20)
        val formattedContentProps = BaseProps(17f, viewWidth, entry.id, ContextCompat.getColor(userBaseActivity, R.color.testable_text_color))
        if (entry.isQuestion) {
          val propsContainerView = PropsContainerView(userBaseActivity, this@AudioCell)
          val props = QuestionProps(17f, viewWidth, entry.question!!, entry.questionNo, presenter, entry.id, ContextCompat.getColor(userBaseActivity, R.color.testable_text_color), entry.questionScore, readOnly, solutionVisible)
          propsContainerView.renderContent(props)
          contentLayout.addView(propsContainerView)
          // The attachments view is added only when the question allows at least one attachment
          // and attachmentsEnabled is true.
          props.question.maxAttachmentsCount.also { maxCount ->
            if (maxCount > 0 && attachmentsEnabled) {
              val questionAttachmentsView = QuestionAttachmentsView(this@AudioCell)
              questionAttachmentsView.bind(props, maxCount)
              contentLayout.addView(questionAttachmentsView)
            }
          }
          if (props.question.formattedSolution != null) {
            addSolutionView(props)
            // With attachments enabled, the solution starts hidden and onActivityResult reveals it
            // after an upload is picked.
            if (solutionVisible && !attachmentsEnabled) {
              solutionLayout!!.visibility = View.VISIBLE
            }
          }

          if (props.question.type == QuestionType.select || props.question.type == QuestionType.boolean) {
            val optionsView = OptionListView(userBaseActivity)
            optionsView.bindOptions(props)
            contentLayout.addView(optionsView)
            // A tap on an option saves the answer first, then marks the option as selected, and
            // then moves on through onCurrentInput.
            optionsView.itemViews.forEach { (_, view) ->
              view.onUserInput = { currentInput, answerText ->
                saveAnswer(currentInput, answerText)
                view.select()
                onCurrentInput(currentInput)
              }
            }
          }

          if (props.question.type == QuestionType.textarea) {
            val questionTextAreaView = QuestionTextAreaView(userBaseActivity, props)
            questionTextAreaView.bindQuestion()
            val text = questionTextAreaView.textArea
            when {
              // While presenter.isPlaying is true, the text area cannot take focus and has no
              // input handler, so nothing is saved.
              presenter.isPlaying -> {
                text.isFocusableInTouchMode = false
              }
              else -> {
                text.isFocusableInTouchMode = true
                questionTextAreaView.onUserInput = { currentInput, answerText -> saveAnswer(currentInput, answerText) }
              }
            }
            contentLayout.addView(questionTextAreaView)
          }

          entry.suite?.also { suite ->
            addFormattedContent(suite.formattedContent, props)
          }

          QuestionAnswerLayout(userBaseActivity, this@AudioCell).bindWithExplanation(props)?.also {
            contentLayout.addView(it)
          }
        } else {
          when(entry.type) {
            EntryType.suite -> addFormattedContent(entry.suite!!.formattedContent, formattedContentProps)
            else -> { addFormattedContent(entry.formattedContent, formattedContentProps) }
          }
        }
      }

      // Hook for subclasses, called once all entries have been added.
      onRenderFinished()
    }
  }

  /**
   * The solution is rendered from a duplicate of the props with questionNo cleared. It is wrapped
   * in a LinearLayout that starts as GONE.
   */
  private fun addSolutionView(props: QuestionProps) {
    solutionLayout = LinearLayout(userBaseActivity).apply {
      visibility = View.GONE
    }
    val view = PropsContainerView(userBaseActivity, null)
    val newProps = props.duplicate()
    newProps.questionNo = null
    view.renderSolution(newProps)
    solutionLayout!!.addView(view)
    contentLayout.addView(solutionLayout)
  }

  open fun onRenderFinished() {
  }

  override fun onDestroy() {
    super.onDestroy()
    playerDisposable?.dispose()
    presenter.feedbackDialog.stopSpeaking()
    presenter.feedbackDialog.shutdown()
  }

  override fun onPause() {
    super.onPause()
    presenter.feedbackDialog.stopSpeaking()
    // Unlike onHide, this does not dispose the player subscription.
    JZVideoPlayer.releaseAllVideos()
  }

  override fun onHide() {
    super.onHide()
    // onShow binds again through initAudioPanel.
    playerDisposable?.dispose()
    presenter.feedbackDialog.stopSpeaking()
    JZVideoPlayer.releaseAllVideos()
  }

  /**
   * Finds the next input on the page. A next input of type input or char gets a PreviewInput
   * event, and other types get nothing. With no next input, the pager moves on; for example, with
   * inputs [a, b] and current b, goToNextPage runs.
   */
  fun onCurrentInput(current: QuestionInput) {
    val next = findNextInput(current)

    if (next != null) {
      val question = page.questions.find { it.id == next.questionId }!!
      when (question.type) {
        QuestionType.input, QuestionType.char -> {
          dispatchEvent(PreviewInput(next))
        }
        else -> {
        }
      }
    } else {
      goToNextPage()
    }
  }

  fun findNextInput(current: QuestionInput): QuestionInput? {
    // The inputs of all questions are flattened in question order. An input not in the list gives
    // index -1, so the first input comes back. An empty list has lastIndex -1 and gives null.
    val inputs = page.questions.flatMap { it.inputs }
    val index = inputs.indexOf(current)
    if (index != inputs.lastIndex) {
      return inputs[index + 1]
    } else {
      return null
    }
  }

  fun dispatchEvent(event: AnswerDisplayMode) {
    // Only direct children of contentLayout are visited, so views nested inside a solutionLayout
    // wrapper do not get the event.
    for (i in 0 until contentLayout.childCount) {
      val child = contentLayout.getChildAt(i)
      if (event is AttachmentsEvent && child is QuestionAttachmentsView) {
        child.onAttachmentsUploaded(event)
      }
      if (child is PropsContainerView) {
        child.dispatchEvent(event)
      }
      if (child is OptionListView) {
        child.dispatchEvent(event)
      }
    }
  }

  private fun saveAnswer(input: QuestionInput, answerText: String) {
    // The answer already stored for this input is reused, or a new one is made. Either way it goes
    // back under questionInputId, so each input keeps one answer and the last text written wins.
    val answer = presenter.findInput(input.id) ?: QuestionAnswer(input)
    answer.answerText = answerText
    presenter.answerMap[answer.questionInputId] = answer
  }

  fun addFormattedContent(formattedContent: List<BaseRecord>, props: BaseProps) {
    val contentView = SummaryListView(userBaseActivity)
    contentView.populate(formattedContent, props)
    contentLayout.addView(contentView)
  }

  override fun onShow() {
    initAudioPanel()
    refreshAudioPanel()
  }

  fun refreshAudioPanel() {
    suite = findAudioSuite()
    val player = presenter.player
    if (suite == null) {
      playerDisposable?.dispose()
      audioControlPanelView.visibility = View.GONE
    } else {
      audioControlPanelView.visibility = View.VISIBLE
      // The last player state is read from the button's tag, and a missing or non-PlayerEvent tag
      // gives null. Progress is restored only when that state is PLAYING or PAUSED. The duration
      // comes from suite.mediaDuration, or from player.duration when that is null.
      val state = audioControlPanelView.audioControlImageButton.tag as? PlayerEvent
      updatePlayerState(state)

      if (arrayListOf(PlayerEvent.PLAYING, PlayerEvent.PAUSED).contains(state)) {
        audioControlPanelView.updateProgress(player.position, suite!!.mediaDuration?.toDouble() ?: player.duration)
      } else {
        audioControlPanelView.resetProgress()
      }
    }
  }

  fun initAudioPanel() {
    // With no audio suite the shared player is stopped. Otherwise the subscription is renewed and
    // the panel is bound to the suite. onShow calls this before refreshAudioPanel.
    suite = findAudioSuite()
    val player = presenter.player

    if (suite == null) {
      presenter.player.stop()
    } else {
      bindPlayer(player)
      audioControlPanelView.bind(suite!!, presenter)
    }
  }

  fun bindPlayer(player: AudioPlayer) {
    // The earlier subscription is disposed first, so at most one is ever held.
    playerDisposable?.dispose()
    playerDisposable = PlayerEvents.timeUpdate(player).subscribe {
      updatePlayerState(player.state)
      // suite is non-null when this is subscribed. It is read again on each event, and
      // refreshAudioPanel disposes this subscription when it sets suite to null.
      audioControlPanelView.updateProgress(it, suite!!.mediaDuration?.toDouble() ?: player.duration)
    }
  }

  fun updatePlayerState(state: PlayerEvent?) {
    // A null state, or any state not listed, leaves the panel as it is.
    when (state) {
      PlayerEvent.PLAYING -> {
        audioControlPanelView.showPlaying()
      }
      PlayerEvent.PAUSED -> {
        audioControlPanelView.showPaused()
      }
      PlayerEvent.ENDED -> {
        audioControlPanelView.reset()
      }
      else -> {
      }
    }
  }

  fun findAudioSuite(): Suite? {
    // Returns the page's own suite when it is a SuitePage with audio media. For a QuestionPage, it
    // looks up the question's suiteId in presenter.suiteRegistry and returns that suite only if
    // its media is audio. Any other case gives null.
    val p = presenter.pages[position]
    if (p is SuitePage && p.suite.mediaType == MediaType2.audio) {
      return p.suite
    }

    if (p is QuestionPage) {
      p.question.suiteId?.also { suiteId ->
        val cachaeSuite = presenter.suiteRegistry.idIndex.findLast(suiteId)
        if (cachaeSuite?.mediaType == MediaType2.audio) {
          return cachaeSuite
        }
      }
    }
    return null
  }

  /**
   * Open so that subclasses can change how paging works.
   */
  open fun goToNextPage() {
    viewPager.currentItem = viewPager.currentItem + 1
  }

  /**
   * Answers "OK" at once without running anything. The other bridge callbacks below do nothing.
   */
  override fun runScript(key: String, json: List<Map<String, Any?>>): Observable<String> {
    return Observable.just("OK")
  }

  override fun onSelect(input: QuestionInput, content: List<Element>) {
  }

  override fun setBusy(state: Boolean) {
  }

  override fun setVisible(state: Boolean) {
  }


  companion object {
    fun newInstance(
      position: Int,
      webViewPager: ScrollControlViewPager,
      presenter: TestableState,
      attachmentsEnabled: Boolean,
      solutionVisbile: Boolean,
      readOnly: Boolean,
    ): AudioCell {
      // position goes into the arguments bundle and is read back in onFirstViewCreated. The other
      // values are plain fields set on the new instance.
      val fragment = AudioCell()
      fragment.presenter = presenter
      fragment.viewPager = webViewPager
      fragment.arguments = bundleOf("position" to position)
      fragment.attachmentsEnabled = attachmentsEnabled
      fragment.readOnly = readOnly
      fragment.solutionVisible = solutionVisbile

      return fragment
    }
  }
}
