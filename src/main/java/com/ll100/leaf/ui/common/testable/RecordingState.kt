/*
 * Records the student's answer to one question into a new .wav file in recordingDir and counts
 * down answerTimeout. Recording stops when the countdown completes, when the record button is
 * tapped, or when the state stops or is destroyed. On stop, an error or an empty file is deleted
 * and the question is reopened through moveToQuestion. Otherwise the file is converted to PCM, its
 * path is stored in controller.tempFiles under the question id, and onPlayClicked is called.
 */
package com.ll100.leaf.ui.common.testable

import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.ll100.leaf.common.AudioStore
import com.ll100.leaf.common.Ticker
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.ui.common.speakable.SpeechRecorder
import io.reactivex.functions.Action
import java.io.File

class RecordingState(val question: Question, private val recordingDir: File) : TestablePanelController() {

    /**
     * Set only in applyTheme and cleared in onStop and onDestroy. The !! in those hooks needs
     * applyTheme to have run first.
     */
    var recorder: LingoRecorder? = null
        private set

    override fun applyTheme(controller: TestableController) {
        super.applyTheme(controller)

        panel.showRecording()

        val limit = question.answerTimeout!!

        Ticker.countdown(limit).subscribe(
            { count ->
                panel.updateProgress(limit - count, limit.toDouble())
            }, { }, Action {
                // Finishing the countdown stops recording in the same way as tapping the record
                // button.
                recorder!!.stop()
            }
        ).addTo(disposables)

        panel.actionButtonTap(QuestionSpeakablePanel.ControlType.record).subscribe {
            recorder!!.stop()
        }.addTo(disposables)

        // The output path is created before the recorder, so the recording lands in recordingDir
        // with a .wav suffix.
        val recordingFile = AudioStore.createFile(".wav", recordingDir).absolutePath
        recorder = LingoRecorder()
        recorder!!.setOnRecordStopListener(object : LingoRecorder.OnRecordStopListener {
            override fun onRecordStop(error: Throwable?, result: LingoRecorder.OnRecordStopListener.Result) {
                val recordFilePath = result.outputFilePath

                // On error the partial file is removed. Once the error alert emits, the question
                // is reopened so the student can try again.
                if (error != null) {
                    AudioStore.deleteFile(recordFilePath)

                    controller.containerActivity.errorAlertObservable(error).subscribe {
                        controller.moveToQuestion(question)
                    }
                    return
                }

                // If the activity is finishing, the recording is left as it is and nothing else
                // happens.
                if (controller.containerActivity.isFinishing) {
                    return
                }

                // An empty file means the microphone could not be used
                if (AudioStore.getFileLength(recordFilePath) <= 0L) {
                    AudioStore.deleteFile(recordFilePath)

                    controller.containerActivity.showAlertObservable("音频录制失败, 请开启录音权限重新跟读!").subscribe {
                        controller.moveToQuestion(question)
                    }
                    return
                }

                // tempFiles keeps the path of the PCM conversion, not the original .wav.
                val pcmAudioPath = SpeechRecorder.convertToPcm(recordFilePath)

                controller.tempFiles[question.id] = pcmAudioPath

                // Called only after the answer path has been stored for this question.
                controller.onPlayClicked()

                panel.evaluatorVisualizerView.clear()
            }
        })

        recorder!!.setOnVolumeListener(object : com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener {
            override fun onVolume(level: Double) {
                // Only positive levels are drawn, each as its distance from 30. For example, 45
                // and 15 both add a sample of 15.
                if (level > 0) {
                    panel.addVisualizerSample(Math.abs(level - 30))
                }
            }
        })

        // Starting last means both listeners are attached before any audio is captured.
        recorder!!.start(recordingFile)
    }

    override fun onStop(controller: TestableController) {
        super.onStop(controller)

        // After this the reference is null, so a later hook that reaches recorder!! would throw.
        recorder!!.stop()
        recorder = null
    }

    override fun onDestroy(controller: TestableController) {
        super.onDestroy(controller)

        recorder!!.stop()
        recorder = null
    }
}
