/*
 * Drives a repeat-after-the-recording practice screen on top of HomeworkSpeakableActivity. It
 * loads the unit text for the homework's courseware into repeatText and the page state, and it
 * fetches the saved recording result for the homework paper. Practice starts only once the
 * homework paper is ensured and the audio player reports PREPARED. Each page gets a
 * SpeakableSegmentController for its AudioSegment, and that controller swaps in an evaluator panel
 * when its progress completes.
 */
package com.ll100.leaf.ui.teacher_homework

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.client.SpeakableRecordGetRequest
import com.ll100.leaf.common.PlayerEvent
import com.ll100.leaf.common.PlayerEvents
import com.ll100.leaf.model.AudioSegment
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.model.UnitTextContent
import com.ll100.leaf.ui.common.speakable.PlayAllPanel
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.RepeatTextPanel
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakableSegmentController
import com.ll100.leaf.ui.student_homework.HomeworkSpeakableActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

class RepeatTextActivity : HomeworkSpeakableActivity() {
  /** 数据载入 */
  lateinit var repeatText: UnitTextContent

  override fun onSessionReady(bundle: Bundle?) {
    super.onSessionReady(bundle)
    setToolbarTitle("课本跟读")
    showProgress("正在加载数据...")
    initComponents()
    setupViews()
    headerView.setTitle("课本跟读")
  }

  /** 加载页面数据 */
  override fun loadPageScript(): Observable<String> {
    val request = RepeatTextRequest()
    request.buildMultipartBuilder().withCourseware(homework.courseware)
    return executeRequest(request)
        .map { text ->
          this.repeatText = text
          // The text is kept as the page state, and the emitted "OK" serves only as a completion
          // signal.
          pageState = text
          "OK"
        }
  }

  /** 翻页 */
  override fun onPageSelected(index: Int, shouldAutoPlay: Boolean) {
    if (shouldAutoPlay) {
      // The cast assumes every entry in speakableItems is an AudioSegment; any other type throws
      // ClassCastException.
      val speakableItem = speakableItems[index] as AudioSegment
      audioPlayer.seekTo(speakableItem.time)
    }
    currentIndex = index
    showPanel(RepeatTextPanel(this))
  }

  /** 获取课本跟读的评测记录 */
  override fun fetchRepeatTextRecord(): Observable<RecordingResult> {
    val record = SpeakableRecordGetRequest()
    // The !! throws if the homework paper has not been loaded yet.
    record.buildMultipartBuilder().setHomeworkPaper(homeworkPaper!!)
    return executeRequest(record)
  }

  /** 开始练习 */
  override fun startPractice(): Observable<Boolean> {
    super.startPractice()
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Clears stored results so a new run starts empty.
    resultStore!!.reset()

    // Emits exactly one value and then completes: true once the paper and the first PREPARED event
    // both arrive, or false after the error is shown.
    return Observable.create<Boolean> { observer ->
      // 等待作业数据与音频均准备完毕
      Observable.zip(
          ensureHomeworkPaper(),
          PlayerEvents.eventIn(audioPlayer, PlayerEvent.PREPARED).take(1),
          BiFunction<String, PlayerEvent, Any> { it1, it2 -> "OK" }
      ).observeOn(AndroidSchedulers.mainThread()).subscribe({ str ->
        headerView.hide()
        observer.onNext(true)
        observer.onComplete()
      }, { error ->
        alertError(error)
        observer.onNext(false)
        observer.onComplete()
      })
      // Preparation starts only after the zip is subscribed, so the PREPARED event cannot fire
      // before it is watched; a null audioUrl passes null to prepare.
      audioPlayer.prepare(repeatText.unitText.audioUrl?.let { Uri.parse(it) })
    }
  }

  override fun createSpeakable(index: Int): SpeakableController {
    val segment = speakableItems[index] as AudioSegment
    val controller = SpeakableSegmentController(segment, audioPlayer)
    // A readiness failure ends the activity, while a progress failure only shows an alert.
    controller.observeReady().subscribe({}, { err ->
      alertErrorThenFinish(err)
    })

    controller.getProgressSubject()
        .subscribe({}, { error ->
          alertError(error)
        }, {
          showPanel(RecordingEvaluatorPanel(this))
        })

    // Each call overwrites the callback, so only the most recently created controller is stopped
    // by it.
    pendingCallback = {
      controller.stopPlayback()
    }
    // A new page starts as not recorded; onPlayAll later marks the current page as recorded.
    markRecorded(index, false)
    return controller
  }

  override fun setupPanel() {
    pushPageState(hashMapOf(), arrayListOf())
    super.setupPanel()
  }

  /** 播放试听文本 */
  override fun onPlayAll() {
    markRecorded(currentIndex, true)
    showPanel(PlayAllPanel(this))
  }
}
