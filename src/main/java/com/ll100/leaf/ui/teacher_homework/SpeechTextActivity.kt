/*
 * Drives a read-aloud practice screen. It loads the text for the homework's courseware into the
 * page state and fetches the saved recording result for the homework paper. Unlike the
 * audio-backed screen, startPractice waits only for the homework paper. Every selected page shows
 * an EvaluatorView, and createSpeakable throws instead of building per-page controllers.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeakableRecordGetRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.ui.common.speakable.EvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeechTextPanel
import com.ll100.leaf.ui.student_homework.HomeworkSpeakableActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class SpeechTextActivity : HomeworkSpeakableActivity() {

  override fun onSessionReady(bundle: Bundle?) {
    super.onSessionReady(bundle)
    setToolbarTitle("课本朗读")
    showProgress("正在加载数据...")
    initComponents()
    setupViews()
    headerView.setTitle("课本朗读")
  }

  override fun loadPageScript(): Observable<String> {
    val request = SpeechTextRequest()
    request.buildMultipartBuilder().withCourseware(homework.courseware)
    val rxRequest = executeRequest(request)

    return rxRequest.map { text ->
      pageState = text
      "OK"
    }
  }

  override fun fetchRepeatTextRecord(): Observable<RecordingResult> {
    val record = SpeakableRecordGetRequest()
    // The !! throws if the homework paper has not been loaded yet.
    record.buildMultipartBuilder().setHomeworkPaper(homeworkPaper!!)
    return executeRequest(record)
  }

  /**
   * The active flag is ignored, and each selection resets the page's recorded flag to false.
   */
  override fun onPageSelected(index: Int, active: Boolean) {
    currentIndex = index
    markRecorded(currentIndex, false)
    showPanel(EvaluatorView(this))
  }

  /** 开始练习 */
  override fun startPractice(): Observable<Boolean> {
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Clears stored results before the run starts.
    resultStore!!.reset()

    // Emits one Boolean and then completes: true once the paper is ensured, or false after the
    // error is shown.
    return Observable.create<Boolean> { observer ->
      ensureHomeworkPaper().observeOn(AndroidSchedulers.mainThread()).subscribe({
        headerView.hide()
        observer.onNext(true)
        observer.onComplete()
      }, { error ->
        alertError(error)
        observer.onNext(false)
        observer.onComplete()
      })
    }
  }

  override fun createSpeakable(index: Int): SpeakableController {
    // Always throws, so any caller that reaches this method fails.
    throw NotImplementedError("should never invoke!")
  }

  override fun setupPanel() {
    pushPageState(hashMapOf(), arrayListOf())
    super.setupPanel()
  }

  /**
   * Marks the current page as recorded before showing the full-text panel.
   */
  override fun onPlayAll() {
    markRecorded(currentIndex, true)
    showPanel(SpeechTextPanel(this))
  }

}
