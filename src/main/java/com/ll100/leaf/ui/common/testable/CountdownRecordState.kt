/*
 * Runs a countdown before recording. It pauses the player, asks the student to prepare and shows
 * each tick count without a progress bar. When the ticker completes, it hands control to the
 * entry's question through moveToQuestion.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.common.Ticker
import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class CountdownRecordState(val entry: PaperEntry) : TestablePanelController() {

    override fun applyTheme(controller: TestableController) {
        super.applyTheme(controller)
        controller.player.pause()

        panel.setPromptText("请准备答题")
        panel.setButtonTag(QuestionSpeakablePanel.ControlType.record)

        Ticker.countTicks(3, 700L)
            .subscribe(Consumer<Int> { count ->
                panel.setProgressWithoutBar(count)
            }, Consumer { }, Action {
                // The error consumer is empty, so only completion moves on. The !! throws if the
                // entry has no question.
                controller.moveToQuestion(entry.question!!)
            }).addTo(disposables)

        controller.selectEntry(entry)
    }
}
