/*
 * A fragment that shows the suite page at its position; once AudioCell has rendered the content, a
 * video suite gets a player appended below.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.MediaType2
import org.jetbrains.anko.bundleOf

/**
 * Shows a suite page: its content as AudioCell renders it, then the player of a video suite.
 */
class TestPaperPageFragment : AudioCell() {

    override fun onRenderFinished() {
        // The page at this position must be a SuitePage, or the cast throws.
        val suite = (presenter.pages[position] as SuitePage).suite
        if (suite.mediaType == MediaType2.video) {
            val videoView = VideoSuiteView(userBaseActivity)
            // The measured width is 0 until the layout has been measured, and that would give a
            // player of zero size, since its height is width * 9 / 16.
            videoView.bind(suite, contentLayout.measuredWidth)
            contentLayout.addView(videoView)
        }
    }

    companion object FACTORY {
        fun newInstance(presenter: TestableState, position: Int): TestPaperPageFragment {
            return TestPaperPageFragment().apply {
                this.presenter = presenter
                this.arguments = bundleOf("position" to position)
            }
        }
    }
}
