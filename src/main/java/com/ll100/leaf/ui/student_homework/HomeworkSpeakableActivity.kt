/*
 * Runs a speaking homework for a student, either letting them record it or, once it is done,
 * replaying the saved result. onSessionReady reads the homework, workathon and optional paper from
 * the intent and creates the HomeworkFinisher. setupViews then uses that finisher to pick a path:
 * load the page script and open the recording panel, or load the script together with the saved
 * record and show playback. submitRecord asks for confirmation and uploads the entries, spent time
 * and cached audio. It then stores the returned record in currentState and homeworkPaper, marks
 * the homework finished, switches to the finished view and opens a result dialog. onSessionReady
 * must run before setupViews, because the lateinit fields it fills are read there.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.SpeakableRecordGetRequest
import com.ll100.leaf.client.SpeakableRecordUploadRequest
import com.ll100.leaf.client.StudentHomeworkPaperRequest
import com.ll100.leaf.common.AudioStore
import com.ll100.leaf.common.Ticker
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.TextbookCourseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.RecordingResult
import com.ll100.leaf.model.ScoreEntry
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.account.StudentMemberExpiredActivity
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.PlaybackEvaluatorPanel
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.SpeakablePanelView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.student_me.MemberChargeTabActivity
import com.ll100.leaf.ui.student_me.SchoolMemberChargeActivity
import com.ll100.leaf.vendor.RecordingSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import timber.log.Timber

@Version(R.layout.activity_homework_speakable_text)
abstract class HomeworkSpeakableActivity : SpeakableActivity(),
    HomeworkSource {

    companion object {
        /**
         * Membership key checked with student.isOwned; owning it hides the VIP warning on the
         * recording panel.
         */
        val memberKey = "member"
    }

    override lateinit var student: Account
    /**
     * Null when the intent carries no paper; filled later by ensureHomeworkPaper or from the
     * upload result.
     */
    override var homeworkPaper: HomeworkPaper? = null
    open lateinit var homework: Homework
    open lateinit var workathon: Workathon
    /**
     * Decides which branch setupViews takes and is told through finishHomework once an upload
     * succeeds.
     */
    lateinit var helper: HomeworkFinisher
    /**
     * Replaced by a new dialog on each tap of the header detail text.
     */
    var submitDialog: HomeworkDetailDialog? = null
    lateinit var panelView: SpeakablePanelView

    val vipWarningView: VipWarningView by bindView(R.id.homework_speakable_vip_warning)

    val headerView: HomeworkSpeakableHeader by bindView(R.id.homework_speakable_text_header)


    override val panelViewContainer: RelativeLayout by bindView(R.id.homework_repeat_text_monitor_container)

    override val bridgeView: JsBridgeView by bindView(R.id.homework_repeat_text_webview)

    /**
     * homework and workathon use hard casts, so a missing extra throws, while homeworkPaper uses
     * as? and becomes null instead.
     */
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // This progress dialog stays up until uploadEntries or showFinished calls dismissDialog
        // after their entries load.
        showProgress("正在载入内容...")

        student = this.account

        homework = intent.getSerializableExtra("homework") as Homework
        workathon = intent.getSerializableExtra("workathon") as Workathon
        homeworkPaper = intent.getSerializableExtra("homeworkPaper") as? HomeworkPaper
        helper = HomeworkFinisher(this)

        Timber.d("Homework: %s", homework.id)

        // The homework's courseware feeds the header, the panels and the finished dialog.
        this.courseware = homework.courseware

        // Only attaches a click listener; the dialog is built at tap time, so it receives whatever
        // homeworkPaper holds then.
        markFinished()
    }

    /**
     * Emits "OK" at once when a paper is already known; otherwise it requests one for the homework
     * and caches it in map before emitting, so callers can chain on it either way; delivery is on
     * the main thread.
     */
    fun ensureHomeworkPaper(): Observable<String> {
        var observable: Observable<String>
        if (homeworkPaper != null) {
            observable = Observable.just("OK")
        } else {
            val request = StudentHomeworkPaperRequest()
            request.buildMultipartBuilder()
                .setHomework(homework)

            observable = executeRequest(request)
                .map {
                    homeworkPaper = it
                    "OK"
                }
        }
        return observable.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Only records a tracking event and emits false.
     */
    override fun startPractice(): Observable<Boolean> {
        mixpanel.trackEvent("学生开始作业练习", homework.courseware, workathon, homework)

        return Observable.just(false)
    }

    override fun initComponents() {
        super.initComponents()
        headerView.setup(workathon, homework)
    }

    /**
     * An unfinished homework loads the page script and then starts recording; a finished one needs
     * both the script and the saved record. Any failure shows an alert and closes the activity.
     */
    override fun setupViews() {
        requestRecordPermission(helper.isHomeworkUnfinished())

        if (helper.isHomeworkUnfinished()) {
            loadPageScript()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this.uploadEntries() }, { error -> alertErrorThenFinish(error) })
        } else {
            // zip fires once both sources have emitted, and the combiner stores the record in
            // currentState before showFinished reads it.
            Observable.zip(loadPageScript(), fetchRepeatTextRecord(), { _, record ->
                currentState = record
                "OK"
            }).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this.showFinished() }, { error -> alertErrorThenFinish(error) })
        }
    }

    private fun markFinished() {
        headerView.detailTextView.setOnClickListener {
            submitDialog = HomeworkDetailDialog(this,
                workathon,
                homework,
                homeworkPaper,
                null)
            submitDialog?.show()
        }
    }

    /**
     * Loads an empty entry list with the flag false, then builds a fresh RecordingSession sized to
     * itemCount in the recording directory before the recording panel appears.
     */
    protected fun uploadEntries() {
        headerView.setup(null, null, courseware)
        loadEntries(ArrayList(), false).subscribe({
            this.resultStore = RecordingSession(itemCount, settings.recordingDir)
            dismissDialog()
            setupPanel()
        }, { error -> alertErrorThenFinish(error) })
    }

    /**
     * Needs homeworkPaper to be set; the !! throws otherwise. Open so subclasses can fetch the
     * record differently.
     */
    protected open fun fetchRepeatTextRecord(): Observable<RecordingResult> {
        val request = SpeakableRecordGetRequest()
        request.buildMultipartBuilder().setHomeworkPaper(homeworkPaper!!)

        return executeRequest(request)
    }

    /**
     * Requires currentState to be non-null. It loads the saved entries with the flag true and
     * shows a playback panel instead of the recording panel.
     */
    fun showFinished() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        headerView.setup(homeworkPaper, currentState, courseware)
        loadEntries(currentState!!.entries, true).subscribe({
            showPanel(PlaybackEvaluatorPanel(this))
            dismissDialog()
        }, { error -> alertErrorThenFinish(error) })
    }


    /**
     * Creates a new panel on each call and overwrites panelView.
     */
    override fun setupPanel() {
        panelView = SpeakablePanelView(this)
        showPanel(panelView)
        refreshVipWarning()
        vipWarningView.setOnClickListener {
            startActivity(intentFor<StudentMemberExpiredActivity>("intentInBottomOutBottom" to true).newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        }
    }

    private fun refreshVipWarning() {
        if (student.isOwned(memberKey)) {
            vipWarningView.visibility = View.GONE
        } else {
            vipWarningView.showScoreDetailWarning()
        }
    }

    /**
     * The whole flow runs inside Observable.create and emits "OK" only after a successful upload.
     * Failures are shown here instead of reaching the subscriber, and cancellations are dropped
     * silently.
     */
    override fun submitRecord(entries: List<ScoreEntry>): Observable<String> {
        return Observable.create<String> {
            confirmDialog("提交作业", "上传后无法再次修改!", "提交", "取消")
                .flatMap {
                    // Called before spentTime is read below.
                    headerView.beforeSubmit()

                    val request = SpeakableRecordUploadRequest()
                    request.buildMultipartBuilder()
                        .setHomeworkPaper(homeworkPaper!!)
                        .setSpeakableEntries(entries)
                        .setSpentTime(headerView.spentTime!!.toInt())
                        .setAudioFile(resultStore!!.cachedRecordFile!!)

                    executeRequest(request)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    AudioStore.deleteFile(resultStore!!.cachedRecordFile!!.absolutePath)
                    mixpanel.trackEvent("学生完成作业练习", homework.courseware, result, workathon, homework)

                    dismissDialog()

                    // currentState and homeworkPaper are set before finishHomework and
                    // showFinished, because showFinished reads both.
                    this@HomeworkSpeakableActivity.currentState = result
                    homeworkPaper = result.homeworkPaper
                    helper.finishHomework()
                    showFinished()

                    // Students without an active membership get a charge action in the result dialog
                    var action: (() -> Unit)? = null
                    // The == true checks make a null studentExtra count as neither
                    // never-subscribed nor expired, so no action is offered.
                    if (student.studentExtra?.isNeverMemberSubscribed() == true
                        || student.studentExtra?.isMemberExpired() == true
                    ) {
                        val schoolCharge = fun () {
                            finish()
                            startActivity(intentFor<SchoolMemberChargeActivity>("intentInBottomOutBottom" to true).newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                        }

                        val memberCharge = fun () {
                            finish()
                            startActivity(intentFor<MemberChargeTabActivity>("intentInBottomOutBottom" to true).newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                        }

                        // School subscribers go to the school charge screen, everyone else to the
                        // member charge tabs; both paths finish this activity first.
                        action = when {
                            student.isSchoolSubscription -> schoolCharge
                            else -> memberCharge
                        }
                    }

                    val dialog = SpeakableFinishedDialog(this)
                    dialog.showResult(result, courseware, action)

                    it.onNext("OK")
                }, { error ->
                    if (!Ticker.isCancellation(error)) {
                        showSpeechError(error)
                    }
                })
        }
    }
}
