/*
 * Drives a self-study speaking exercise on top of SpeakableActivity. onSessionReady reads the unit
 * text, textbook and courseware from intent extras, then initComponents binds the header, and
 * setupViews loads the page script. After that, submitSpeakableRecord loads entries, creates the
 * RecordingSession and shows the panel. When submitRecord runs, the user confirms, the record is
 * uploaded, and the reply becomes currentState, which initRepeatPage shows through the bridge
 * along with a playback panel. Between onCreate and onDestroy the activity is on the default
 * EventBus, and any Account posted there re-checks ownership, which gates the evaluator button.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import com.google.gson.reflect.TypeToken
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.StudyRecordRequest
import com.ll100.leaf.common.JsonUtil
import com.ll100.leaf.common.Ticker
import com.ll100.leaf.common.mergeMaps
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.AudioSegment
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.ScoreEntry
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.account.StudentMemberExpiredActivity
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.PlaybackEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.SpeakablePanelView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.vendor.RecordingSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import timber.log.Timber

@Version(R.layout.activity_study_speakable_text)
abstract class StudySpeakableTextActivity : SpeakableActivity() {
    /**
     * Assigned in onSessionReady, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var courseware: Courseware2
    lateinit var schoolbook: Textbook
    lateinit var unitText: Courseware
    lateinit var panelView: SpeakablePanelView

    val headerView: StudySpeakableHeader by bindView(R.id.study_speakable_text_header)
    override val panelViewContainer: RelativeLayout by bindView(R.id.study_repeat_text_monitor_container)
    override val bridgeView: JsBridgeView by bindView(R.id.study_repeat_text_webview)
    val vipWarningView: VipWarningView by bindView(R.id.study_speakable_text_vip_warning)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy, so Account events reach this activity only while it
        // exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)
        showProgress("正在载入内容...")

        val local = intent
        // Each extra must be present with this type, or the cast throws and the screen fails to
        // load.
        unitText = local.getSerializableExtra("unitText") as Courseware
        schoolbook = local.getSerializableExtra("schoolbook") as Textbook
        courseware = local.getSerializableExtra("courseware") as Courseware2

        // The three fields must be set first, because initComponents binds unitText and schoolbook
        // into the header.
        initComponents()
        setupViews()

        val debugFormat = "UnitText: %s"
        val args = arrayOf(unitText.id)

        Timber.d(debugFormat, *args)
    }

    override fun startPractice(): Observable<Boolean> {
        mixpanel.trackEvent("学生开始自学练习", schoolbook, courseware)
        // Only records the start event, then emits a single false.
        return Observable.just(false)
    }

    override fun initComponents() {
        super.initComponents()
        headerView.bindUnitText(unitText, schoolbook)
    }

    override fun setupViews() {

        // Results come back on the main thread because submitSpeakableRecord touches dialogs and
        // views, and any load error shows an alert and finishes the activity.
        loadPageScript().observeOn(AndroidSchedulers.mainThread()).subscribe({
            submitSpeakableRecord()
        }, { this.alertErrorThenFinish(it) })
    }

    protected fun submitSpeakableRecord() {
        requestRecordPermission(true)

        loadEntries(ArrayList(), false).subscribe({
            // resultStore must exist before the panel is used, because submitRecord later reads
            // its cachedRecordFile.
            resultStore = RecordingSession(itemCount, settings.recordingDir)
            dismissDialog()
            setupPanel()
        }, { this@StudySpeakableTextActivity.alertErrorThenFinish(it) })
    }

    fun initRepeatPage() {
        // Runs after a successful upload, and it needs pageState and currentState to be non-null,
        // or the !! operators throw.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        headerView.bindResult(currentState, courseware)

        val unitText = pageState!!.unitText
        // The unit text, the finished flag, the scored entries and the markable flag are passed
        // through mergeMaps to make the payload for the page's init handler.
        val loadData = listOf(mutableMapOf("unit_text" to unitText, "finished" to true),
                mapOf("entries" to currentState!!.entries, "markable" to true)).mergeMaps()

        bridgeView
                .loadDefaultPage()
                .flatMap {
                    // flatMap calls the handler only after the default page has loaded.
                    bridgeView.callHandler("repeat_text_page.init", loadData)
                }
                .subscribe({
                    // The handler's reply is parsed as a JSON array of AudioSegment before the
                    // playback panel is shown.
                    val segments: List<AudioSegment> = JsonUtil.fromJson(it, object : TypeToken<List<AudioSegment>>() {}.type)
                    speakableItems = segments
                    showPanel(PlaybackEvaluatorPanel(this))
                }, { alertError(it) })
    }

    override fun submitRecord(entries: List<ScoreEntry>): Observable<String> {
        // Emits "OK" once the user confirms and the upload succeeds.
        return Observable.create { subscriber ->
            confirmDialog("提交自学记录", "上传后可继续练习!", "提交", "取消").flatMap {
                // Runs only after confirmDialog emits, so spent time stops at the confirmation.
                headerView.stopTiming()
                val request = StudyRecordRequest()
                // Requires a cached record file and a spent time, or the !! operators throw, and
                // toInt drops any fraction.
                request.prepare().withCourseware(courseware).withEntries(entries).withRecordFile(resultStore!!.cachedRecordFile!!).withSpentTime(headerView.spentTime!!.toInt())
                executeRequest(request)
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({ recording_result ->
                currentState = recording_result
                initRepeatPage()
                mixpanel.trackEvent("学生完成自学练习", schoolbook, courseware, recording_result)
                dismissDialog()
                subscriber.onNext("OK")
            }, {
                // Cancellations are dropped silently, and only other errors are shown.
                if (!Ticker.isCancellation(it)) {
                    alertError(it)
                }
            })

        }
    }

    override fun setupPanel() {
        panelView = SpeakablePanelView(this)
        // panelView is assigned before updateVipState, which enables or disables its evaluator
        // button.
        showPanel(panelView)
        updateVipState()
        vipWarningView.setOnClickListener {
            val intent = intentFor<StudentMemberExpiredActivity>("intentInBottomOutBottom" to true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        }
    }

    private fun updateVipState() {
        // An owned courseware hides the warning and enables evaluation, while otherwise the
        // warning shows and the button is disabled.
        if (account.isOwned(courseware)) {
            vipWarningView.visibility = View.GONE
            panelView.evaluatorControlButton.isEnabled = true
        } else {
            vipWarningView.showNotPurchasedWarning()
            panelView.evaluatorControlButton.isEnabled = false
        }
    }

    @Subscribe
    fun onEventMainThread(account: Account) {
        // Re-checks ownership through the activity's account property.
        updateVipState()
    }
}
