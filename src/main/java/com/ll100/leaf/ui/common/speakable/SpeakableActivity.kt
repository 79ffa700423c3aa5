/*
 * Runs a repeat-after-audio exercise: it loads a text page into a JS bridge view, parses the
 * segments the page returns, and drives playback, per-segment recording and scoring through panels
 * swapped into a container. loadEntries must complete first, because it fills speakableItems,
 * which itemCount, startEvaluation and markRecorded index into. pendingCallback holds a stop
 * action for the active player or recorder, and showPanel and onPause run it. Scores are kept in
 * resultStore, and processRecordings turns the stored recordings into score entries.
 */
package com.ll100.leaf.ui.common.speakable

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.RelativeLayout
import com.crashlytics.android.Crashlytics
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.google.gson.reflect.TypeToken
import com.iflytek.cloud.SpeechError
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.common.AudioPlayer
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.common.mergeMaps
import com.ll100.leaf.model.AudioSegment
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.model.ScoreEntry
import com.ll100.leaf.model.UnitTextHolder
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.other.CompatibilityChecker
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.vendor.RecordingSession
import com.ll100.leaf.vendor.SkEgnError
import com.ll100.leaf.vendor.SpeechEvaluator
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tt.SkEgnManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import timber.log.Timber

abstract class SpeakableActivity : AccountActivity(), EvaluatorViewModel {
  /**
   * Must be assigned before recording or processing, since startEvaluation, markRecorded and
   * processRecordings dereference it with !!.
   */
  override var resultStore: RecordingSession? = null
  lateinit var speakableItems: List<AudioSegment>
  open lateinit var courseware: Courseware2

  var pageState: UnitTextHolder? = null
  lateinit var audioPlayer: AudioPlayer
  lateinit var skEgnEvaluator: SpeechRecorder
  lateinit var ffmpeg: FFmpeg

  protected abstract val bridgeView: JsBridgeView
  abstract val panelViewContainer: RelativeLayout

  var pendingCallback: (() -> Unit)? = null

  override val itemCount: Int
    get() = speakableItems.size

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
  }

  @Suppress("SameParameterValue", "OverridingDeprecatedMember")
  protected fun requestRecordPermission(initEngine: Boolean?) {
    // A null argument throws here, and false skips both the permission request and the engine
    // setup.
    if (initEngine!!) {
      val rxPermission = RxPermissions(this)
      rxPermission.request(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
      ).flatMap({ granted ->
        if (granted) {
          // Engine failures flow into the same error consumer, so a denied permission or a failed
          // initialization both alert and finish the activity.
          initSpeechEngine()
        } else {
          Observable.error<Boolean>(LeafException("获取麦克风权限失败"))
        }
      }).subscribe(NoOpBooleanConsumer, Consumer { error -> this.alertErrorThenFinish(error) })
    }
  }

  fun initSpeechEngine(): Observable<Boolean> {
    // The emitter sends true for each success message and is never completed, so subscribers get
    // no onComplete from it.
    return Observable.create { emitter ->
      SkEgnManager.getInstance(this).initEngine("cloud", object : Handler() {
        override fun handleMessage(msg: Message) {
          super.handleMessage(msg)
          // Messages 1 and 3 both leave the engine usable; 2 means initialization failed
          when (msg.what) {
            1 -> emitter.onNext(true)
            2 -> emitter.onError(LeafException("初始化音频识别引擎失败, 请退出重试!"))
            3 -> {
              emitter.onNext(true)
            }
            else -> {
            }
          }
        }
      })
    }
  }

  fun showSpeechError(error: Throwable?) {
    Timber.e(error, "alertSpeechError")

    when (error) {
      null -> showAlert("语音数据解析失败, 请重新跟读!")
      is SpeechError -> {
        // Errors with this code are also logged to Crashlytics, in addition to the alert below.
        if (error.errorCode == 11404) {
          Crashlytics.logException(error)
        }
        // For this code the alert gives a hint about the recording permission instead of the
        // engine's own description.
        if (error.errorCode == 20006) {
          showAlert("语言评测需要录制音频, 请在\n设置->程序 打开录制音频的权限.")
        } else {
          showAlert(error.errorDescription + ", Code: " + error.errorCode + "\n 请重新跟读!")
        }
      }
      is SkEgnError -> {
        showAlert(error.toString())
        return
      }
      else -> showAlert("语音数据解析失败, 请重新跟读!")
    }
  }

  protected fun loadEntries(entries: List<ScoreEntry>, markFinished: Boolean): Observable<String> {
    val view = bridgeView
    // pageState must be set before this call. markable stays false unless the account owns the
    // courseware, and in that case the map is merged with the entries and markable true.
    var pageData: Map<String, Any?> = mutableMapOf(
        "unit_text" to pageState!!.unitText,
        "finished" to markFinished,
        "markable" to false
      )
    if (account.isOwned(courseware)) {
      pageData = listOf(
        pageData,
        mapOf("entries" to entries, "markable" to true)
      ).mergeMaps()
    }
    // The reply to the init handler is a JSON list of segments. It replaces speakableItems before
    // "OK" is delivered on the main thread.
    return view.loadDefaultPage().flatMap { view.callHandler("repeat_text_page.init", pageData) }.map { json ->
      speakableItems = JsonUtil.fromJson(json, object : TypeToken<List<AudioSegment>>() {}.type)
      "OK"
    }.observeOn(AndroidSchedulers.mainThread())
  }

  override fun startPlayback(entries: List<ScoreEntry>, soundUri: Uri): SpeakablePlayer {
    val speakablePlayer = SpeakablePlayerImpl(entries, audioPlayer, soundUri)
    speakablePlayer.preparedUpdates().subscribe(NoOpStringConsumer, Consumer { error -> this.alertError(error) })
    // Each emitted value is an index into speakablePlayer.entries, and that entry's origin
    // position is highlighted. When the stream ends, markPlaying(null) is sent.
    speakablePlayer.entryUpdates().doAfterTerminate(Action { markPlaying(null) })
      .subscribe(Consumer {
        val entry = speakablePlayer.entries[it!!]
        markPlaying(entry.originPosition)
      }, NoOpThrowableConsumer)
    // Set after subscribing, so the next showPanel or onPause pauses this player.
    pendingCallback = { speakablePlayer.pause() }
    return speakablePlayer
  }

  override fun startEvaluation(position: Int): com.ll100.leaf.ui.common.speakable.RecordingSession {
    val audioSegment = speakableItems[position]
    val config = CompatibilityChecker.isOldAndroid()
    val evaluator = SpeakableRecorder(audioSegment, this.skEgnEvaluator, config)
    pendingCallback = { evaluator.stopRecording() }
    evaluator.start()
      .subscribe(Consumer { result ->
        if (settings.isStaging) {
          showAlert(result.stagingMessage())
        }

        resultStore!!.putItem(position, result)
        // A score of 59 counts as a failed attempt, while 60 does not.
        if (result.score < 60) {
          resultStore!!.increaseFailedTime(position)
        }

        // showPanel runs pendingCallback first, so stopRecording is called on this evaluator
        // before the score panel appears.
        showPanel(ScoreEvaluatorView(this))
      }, Consumer { error ->
        showSpeechError(error)
        // On error the recording panel is shown again, so the same position can be retried.
        showPanel(RecordingEvaluatorPanel(this))
      })
    return evaluator
  }
  override var currentIndex = -1
  override var currentState: RecordingResult? = null
  override fun hasNext(): Boolean {
    // currentIndex starts at -1. With 3 items this is true at -1, 0 and 1, and false at 2.
    return currentIndex < itemCount - 1
  }

  protected abstract fun setupViews()
  abstract fun setupPanel()
  protected abstract fun loadPageScript(): Observable<String>

  override fun onPause() {
    super.onPause()
    // The callback is not cleared here, so the next showPanel runs it again.
    pendingCallback?.invoke()
  }

  override fun onDestroy() {
    audioPlayer.release()
    if (resultStore != null) {
      resultStore!!.cleanup()
    }
    SpeechEvaluator(this).release()
    super.onDestroy()
  }

  protected open fun initComponents() {
    skEgnEvaluator = SpeechRecorder(this, settings.recordingDir)
    ffmpeg = FFmpeg.getInstance(applicationContext)
    audioPlayer = AudioPlayer()
  }

  fun showPanel(panelView: AudioEvaluatorPanel) {
    val panelLayout = panelViewContainer
    // The old panel's stop action runs and is cleared before the views are swapped, so its
    // playback or recording stops.
    if (pendingCallback != null) {
      pendingCallback!!()
      pendingCallback = null
    }
    panelLayout.removeAllViews()
    // -1 is MATCH_PARENT for width and height. setup runs only after the panel is attached.
    panelLayout.addView(panelView, -1, -1)
    panelView.setup(this)
  }

  override fun showStartPanel() {
    showPanel(EvaluatorView(this))
  }

  override fun showEvaluationPanel() {
    showPanel(RecordingEvaluatorPanel(this))
  }

  override fun showFinishedPanel() {
    // The finished flag reaches the page before the panel switches.
    markFinished()
    showPanel(FinishedPanel(this))
  }

  // Items before the given position are recorded; the given one is recording, or recorded when isLastEntry is set
  fun markRecorded(position: Int, isLastEntry: Boolean) {
    val positions = HashMap<String, String>()
    val entries = ArrayList<Map<String, Any?>>()
    var i = 0
    val until = position - 1
    // Walks indices 0 to position-1, and for position 0 until is -1, so the loop is skipped. For
    // example, position 2 marks items 0 and 1 recorded with their entries, then marks item 2 as
    // recording.
    if (i <= until) {
      do {
        val item = speakableItems[i]
        positions[item.position] = "recorded"
        entries.add(resultStore!!.toEntryHash(i, item.position))
      } while (i++ != until)
    }
    positions[speakableItems[position].position] = "recording"
    if (isLastEntry) {
      // Overwrites the recording mark set just above and adds this position's entry.
      positions[speakableItems[position].position] = "recorded"
      entries.add(resultStore!!.toEntryHash(position, speakableItems[position].position))
    }
    pushPageState(positions, entries)
  }

  fun pushPageState(positions: Map<String, String>, entries: List<Map<String, Any?>>) {
    var state: Map<String, Any?> = mutableMapOf<String, Any?>(
      "positions" to positions,
      "finished" to false,
      "markable" to false
    )
    if (account.isOwned(courseware)) {
      state = listOf(state, mapOf("entries" to entries, "markable" to true)).mergeMaps()
    }
    bridgeView.sendMessage(
      "repeat_text_page.changed",
      mapOf("state" to state)
    )
  }

  private fun markFinished() {
    // Sends only the finished flag, without positions or entries.
    val state = mapOf("finished" to true)
    bridgeView.sendMessage("repeat_text_page.changed", mapOf("state" to state))
  }

  fun markPlaying(currentSoundPosition: String?) {
    // A null position is sent under an empty-string key.
    val positions = mapOf((currentSoundPosition ?: "") to "playing")
    val state = mapOf("positions" to positions)
    bridgeView.sendMessage("repeat_text_page.changed", mapOf("state" to state))
  }

  override fun processRecordings(): Observable<List<ScoreEntry>> {
    showProgress("正在处理录音数据...")
    val cacheDir = cacheDir
    val store = resultStore!!
    val processor = RecordingProcessor(speakableItems, store, ffmpeg, cacheDir)

    // Processing errors are alerted and turned into an empty list followed by completion, so
    // subscribers never receive onError. The progress dialog is dismissed in the completion
    // action.
    return Observable.create { subscriber ->
      processor.process().subscribe(Consumer { entries ->
        subscriber.onNext(entries)
        subscriber.onComplete()
      }, Consumer { error ->
        this.alertError(error)
        subscriber.onNext(listOf())
        subscriber.onComplete()
      }, Action {
        dismissDialog()
      })
    }
  }

}
