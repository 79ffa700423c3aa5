/*
 * Shows a homework reference page: it loads the homework paper and the reference media together,
 * then passes the reference to a JS-bridged web page and sets up either audio, video or neither,
 * based on the media type. While the homework is unfinished, a submit button and a timer are
 * shown. Submitting sends the spent time, swaps in the returned paper and shows its info. Audio
 * control works through the swappable `endAction`, which player events reassign. The lifecycle
 * overrides pause or release the web page, audio and video players.
 */
package com.ll100.leaf.ui.student_homework

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import cn.jzvd.JZVideoPlayer
import com.ll100.annotation.Version
import com.ll100.leaf.client.HomeworkPaperReferenceRecordRequest
import com.ll100.leaf.client.ReferenceRequest
import com.ll100.leaf.client.StudentHomeworkPaperRequest
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.observables.ConnectableObservable
import java.util.HashMap
import com.ll100.bang_chinese.R
import kotterknife.bindView

@Version(R.layout.activity_homework_reference)
class ReferenceActivity : StudentHomeworkActivity() {

  val headerView: HomeworkTextableHeader by bindView(R.id.homework_reference_audio)
  val webView: JsBridgeView by bindView(R.id.homework_reference_webview)
  val submitButton: Button by bindView(R.id.homework_reference_submit)
  val submitRelativeLayout: RelativeLayout by bindView(R.id.homework_reference_submit_layout)
  val webViewAudioFrameLayout: FrameLayout by bindView(R.id.webview_audio)
  val videoView: CommonVideoView by bindView(R.id.reference_video_view)

  /**
   * Holds every audio subscription for the current play session; `playAction` clears it first so a
   * restart never leaves the old listeners attached.
   */
  private val playerDisposables = CompositeDisposable()
  private var reference: MediaContent? = null
  /**
   * The control button always calls `endAction`; `bindPlayerEvents` reassigns it on each player
   * state change. Both start as no-ops, so the button does nothing until `setupAudioPlayer` runs.
   */
  private var playAction: () -> Unit = { }
  private var endAction: () -> Unit = { }

  lateinit var audioPlayer: AudioPlayer

  var explanationDialog: HomeworkDetailDialog? = null

  /**
   * `showProgress` opens a loading dialog that is only dismissed once the web page has been
   * initialised in `initReferencePage`.
   */
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    this.setToolbarTitle("阅读")
    this.showProgress("正在加载数据...")

    audioPlayer = AudioPlayer()
    webView.setupFullscreenClient(this, webViewAudioFrameLayout)

    // 数据初始化之前，先让提交按钮不能点击
    submitButton.isEnabled = false
    // `loadData` is asynchronous, so the steps after it run before the paper and reference arrive.
    loadData()
    headerView.setHomeworkInfo(workathon, homework)

    if (helper.isHomeworkUnfinished()) {
      this.submitRelativeLayout.visibility = View.VISIBLE
      headerView.startTiming()
    } else {
      showHomeworkPaper()
    }

    // The screen stays on for any homework state except finished.
    if (!helper.isHomeworkFinished()) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    submitButton.setOnClickListener {
      val builder = android.app.AlertDialog.Builder(this)
      builder.setCancelable(false)
      builder.setMessage("是否提交作业？")
      // The submit button is only enabled after `initReferencePage`, which runs once `reference`
      // has been set, so `reference!!` here follows that order.
      builder.setPositiveButton("确定", { dialog, which ->
        mixpanel.trackEvent("学生开始作业练习", reference!!, workathon, homework)
        headerView.stopTiming()
        submitHomework()
      })
      builder.setNegativeButton("取消", CancelDialogListener)
      showBuilderDialog(builder)
    }

    bindExplanationClick()
  }

  /**
   * Switches the header to a read-only paper view: it hides the audio control and the submit area.
   */
  private fun showHomeworkPaper() {
    headerView.paperInfoView().visibility = View.VISIBLE
    headerView.hideAudioControl()
    headerView.setHomeworkPaper(homeworkPaper!!)
    submitRelativeLayout.visibility = View.GONE
  }

  private fun bindExplanationClick() {
    headerView.textableDetailTextView.setOnClickListener {
      explanationDialog = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null)
      explanationDialog?.show()
    }
  }

  /**
   * Sends the paper and the timer's spent time, truncated to whole units by `toInt`. On success
   * the server's paper replaces the local one before it is shown and the homework is marked
   * finished; failures are only alerted.
   */
  private fun submitHomework() {
    val request = HomeworkPaperReferenceRecordRequest()
    request.buildMultipartBuilder()
      .withHomeworkPaper(homeworkPaper!!)
      .withSpentTime(headerView.spentTime!!.toInt())
    executeRequest(request)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        mixpanel.trackEvent("学生完成作业练习", reference!!, workathon, homework)
        homeworkPaper = it.homeworkPaper
        showHomeworkPaper()
        helper.finishHomework()
        CoursewareFinishedDialog(this).showHomework(homework)
      }, Consumer { this.alertError(it) })
  }

  private fun setupAudioPlayer() {

    videoView.visibility = View.GONE

    // Publishes the player streams so nothing flows until `connect`. Subscribers are attached
    // first, then both streams are connected on the first PREPARED event, so no early PLAYING
    // event is missed. `doFinally` re-enables the button after the first PREPARED, an error or a
    // dispose.
    this.playAction = {
      headerView.controlButton.isEnabled = false
      playerDisposables.clear()
      val playingOrPaused = PlayerEvents.eventIn(audioPlayer, PlayerEvent.PLAYING, PlayerEvent.PAUSED, PlayerEvent.ENDED).publish()
      val progress = PlayerEvents.timeUpdate(audioPlayer).publish()
      bindPlayerEvents(playingOrPaused, progress)

      val preparedDisposable = PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED)
        .take(1)
        .doFinally(Action { this.headerView.controlButton.isEnabled = true })
        .subscribe(Consumer<PlayerEvent> {
          playerDisposables.add(playingOrPaused.connect())
          playerDisposables.add(progress.connect())
          audioPlayer.play()
        }, Consumer {
          this.alertError(it)
          audioPlayer.stop()
          this.headerView.showStopped()
        })
      playerDisposables.add(preparedDisposable)

      playerDisposables.add(progress.subscribe(Consumer { headerView.setProgress(it / audioPlayer.duration) }, ErrorIgnoringPlayTimeConsumer))
      audioPlayer.prepare(reference!!.mediaUrl?.let { Uri.parse(it) })
    }

    // Before any event arrives, a button press starts a full prepare-and-play cycle.
    this.endAction = {
      playAction()
    }

    headerView.controlButton.setOnClickListener {
      endAction()
    }
  }

  /**
   * Turns player events into header states and into what the next button press does.
   */
  private fun bindPlayerEvents(events: ConnectableObservable<PlayerEvent>, timeUpdate: Observable<Double>) {
    playerDisposables.add(
      timeUpdate.subscribe(Consumer { headerView.setProgress(it!! / audioPlayer.duration) }, ErrorIgnoringSeekConsumer)
    )
    // 根据播放状态切换控制按钮的行为
    playerDisposables.add(events
      .subscribe(Consumer<PlayerEvent> {
        // PLAYING makes the next press pause, PAUSED makes it resume without re-preparing, and
        // ENDED makes it run `playAction` again from the start.
        when (it) {
          PlayerEvent.PLAYING -> {
            headerView.showPlaying()
            endAction = {
              audioPlayer.pause()
            }
          }
          PlayerEvent.PAUSED -> {
            headerView.showPaused()
            endAction = {
              audioPlayer.play()
            }
          }
          PlayerEvent.ENDED -> {
            headerView.showStopped()
            endAction = {
              playAction()
            }
          }
          else -> {}
        }
      }, Consumer<Throwable> {
        // After a stream error, the header shows stopped and the next press restarts playback from
        // scratch.
        headerView.showStopped()
        endAction = { playAction() }
      })
    )
  }

  /**
   * `zip` waits for both requests; the string result is only a placeholder. If either request
   * fails, the error is alerted and `initReferencePage` never runs, so the submit button stays
   * disabled.
   */
  private fun loadData() {
    Observable.zip(loadHomeworkPaper(), loadReference(), BiFunction<HomeworkPaper, MediaContent, String> { paper, reference ->
      this.homeworkPaper = paper
      this.reference = reference
      "OK"
    }).observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer { initReferencePage() }, Consumer { this.alertError(it) })
  }

  private fun loadHomeworkPaper(): Observable<HomeworkPaper> {
    // Reuses a paper that is already present instead of requesting it again.
    if (homeworkPaper != null) {
      return Observable.just<HomeworkPaper>(homeworkPaper)
    } else {
      val request = StudentHomeworkPaperRequest()
      request.buildMultipartBuilder().setHomework(homework)
      return executeRequest(request)
    }
  }

  private fun loadReference(): Observable<MediaContent> {
    val request = ReferenceRequest()
    request.buildMultipartBuilder().withCourseware(homework.courseware)
    return executeRequest(request)
  }

  /**
   * Enables submit, then loads the default page and passes the reference to the
   * `reference_page.init` handler; the loading dialog is dismissed only after that handler
   * succeeds.
   */
  private fun initReferencePage(): String {
    this.submitButton.isEnabled = true
    webView.loadDefaultPage()
      .flatMap(Function<String, ObservableSource<String>> {
        val map = HashMap<String, Any>()
        map["reference"] = reference!!
        webView.callHandler("reference_page.init", map)
      })
      .subscribe(Consumer {
        dismissDialog()
      }, Consumer {
        alertError(it)
      })

    // Video and audio each get their own player setup; any other media type only shows the paper
    // header, with no player controls.
    if (reference!!.mediaType === MediaType2.video) {
      setupVideo()
    } else if (reference!!.mediaType === MediaType2.audio) {
      setupAudioPlayer()
    } else {
      headerView.hideAudioControl()

      showPaperHeader()
      videoView.visibility = View.GONE
    }
    return "OK"
  }

  private fun showPaperHeader() {
    headerView.paperInfoView().visibility = View.VISIBLE
    headerView.setHomeworkPaper(homeworkPaper!!)
  }

  /**
   * Requires a non-null `mediaUrl`; the audio control is hidden because `videoView` plays the
   * media itself.
   */
  private fun setupVideo() {

    headerView.hideAudioControl()

    showPaperHeader()
    videoView.visibility = View.VISIBLE
    videoView.play(reference!!.mediaUrl!!)
  }

  /**
   * Does nothing on click; cancelling only closes the dialog, and the timer keeps running.
   */
  private object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
  }

  /**
   * Swallows errors on the progress stream, so a failed time update never triggers an alert.
   */
  private object ErrorIgnoringSeekConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {}

  }

  private object ErrorIgnoringPlayTimeConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {}
  }

  /**
   * Destroys the web view and releases both players, and clears saved video progress, before the
   * activity goes away.
   */
  override fun onDestroy() {
    webView.webView.destroy()
    audioPlayer.release()
    JZVideoPlayer.releaseAllVideos()
    JZVideoPlayer.clearSavedProgress(this, null)
    super.onDestroy()
  }

  /**
   * Tells the page it is inactive and pauses the audio; video players are released rather than
   * paused.
   */
  override fun onPause() {
    webView.sendMessage("page.inactive", hashMapOf())
    JZVideoPlayer.releaseAllVideos()
    audioPlayer.pause()
    super.onPause()
  }


  override fun finish() {
    // The timing is stopped on every finish path, not only after a successful submit.
    headerView.stopTiming()
    super.finish()
  }

}
