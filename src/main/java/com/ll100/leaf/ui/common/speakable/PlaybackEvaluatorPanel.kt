/*
 * Plays back the current sentence's audio with a player that the view model creates, using the
 * control button to start, pause and resume. The button's tag records which of three states is on
 * screen. resetUi, showPlaying and showPaused each set the tag, icon and prompt together, and the
 * player's event stream calls them. A tap in the ENDED state runs bindSentence, which builds a
 * fresh player, subscribes to its time, entry, event and prepared streams, and then calls prepare.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.View
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.PlayerEvent
import io.reactivex.functions.Consumer

class PlaybackEvaluatorPanel(context: Context) : AudioEvaluatorPanel(context) {

    /**
     * Null until the first bindSentence. The PLAYING and PAUSED tags are set only after a player
     * exists, so the non-null assertions in the click handler hold.
     */
    private var player: SpeakablePlayer? = null

    override fun setup(viewModel: EvaluatorViewModel) {
        super.setup(viewModel)
        // resetUi sets the tag to ENDED, so the first tap goes to bindSentence.
        resetUi()

        // The tag holds the state the button displays: while PLAYING a tap pauses and while
        // PAUSED it plays.
        setClickAction(evaluatorControlButton) {
            if (evaluatorControlButton.tag === PlayerEvent.ENDED) {
                bindSentence(viewModel)
            } else if (evaluatorControlButton.tag === PlayerEvent.PLAYING) {
                player!!.pause()
            } else if (evaluatorControlButton.tag === PlayerEvent.PAUSED) {
                player!!.play()
            }
        }
    }

    private fun bindSentence(viewModel: EvaluatorViewModel) {
        val audioUri = getAudioUri(viewModel)
        val sentence = viewModel.currentState!!
        // Every restart from ENDED replaces the player with a new one built from the current
        // sentence's entries and audio.
        player = viewModel.startPlayback(sentence.entries, audioUri)
        // The progress percentage is the time update divided by the audio's duration, times 100.
        player!!.timeUpdates().subscribe(Consumer { time -> evaluatorProgress.progress = (time / player!!.getDuration() * 100).toInt() })
        // Entry indexes count from zero, so entry 0 of 4 shows "1/4".
        player!!.entryUpdates().subscribe(Consumer { index ->
            evaluatorCount.text = "${(index!! + 1)}" + "/" + viewModel.itemCount
        })

        player!!.eventStream().subscribe(Consumer { event ->
            if (event === PlayerEvent.PLAYING) {
                showPlaying()
            }

            if (event === PlayerEvent.ENDED) {
                resetUi()
            }

            if (event === PlayerEvent.PAUSED) {
                showPaused()
            }
        }, Consumer { resetUi() })

        // The counter and the playing state are shown at once, before the player reports PLAYING.
        evaluatorCount.text = "1/" + viewModel.itemCount
        showPlaying()

        // The button stays disabled until the player signals it is prepared, so a tap can't reach
        // pause or play before then. A prepare error also enables it again and resets the UI.
        evaluatorControlButton.isEnabled = false
        player!!.preparedUpdates().subscribe(Consumer { evaluatorControlButton.isEnabled = true }, Consumer {
            evaluatorControlButton.isEnabled = true
            resetUi()
        })
        // prepare is called only after every stream has its subscriber.
        player!!.prepare()
    }

    private fun resetUi() {
        evaluatorProgress.progress = 0
        evaluatorPrompt.text = "点击按钮播放录音"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
        // The ENDED tag makes the next tap rebuild the player from scratch.
        evaluatorControlButton.tag = PlayerEvent.ENDED
        // Clears the counter until playback sets it again.
        evaluatorCount.text = ""
    }

    private fun showPaused() {
        evaluatorPrompt.text = "点击继续播放"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_start_inverse)
        evaluatorControlButton.tag = PlayerEvent.PAUSED
    }

    private fun showPlaying() {
        evaluatorCount.visibility = View.VISIBLE
        evaluatorPrompt.text = "正在播放录音"
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_pause_inverse)
        evaluatorControlButton.tag = PlayerEvent.PLAYING
    }

    private fun getAudioUri(viewModel: EvaluatorViewModel): Uri {
        // Requires currentState to be set; the sentence's audioUrl string becomes the playback
        // Uri.
        val sentence = viewModel.currentState!!
        return Uri.parse(sentence.audioUrl())
    }
}
