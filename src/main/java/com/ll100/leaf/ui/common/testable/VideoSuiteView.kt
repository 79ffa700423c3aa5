/*
 * A LinearLayout holding one JZVideoPlayerStandard. bind sizes the player to the given width with
 * a 16:9 height, then sets it up with the suite's media URL in normal window mode.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.LinearLayout
import cn.jzvd.JZVideoPlayer
import cn.jzvd.JZVideoPlayerStandard
import com.ll100.leaf.model.Suite

/**
 * Plays a suite's video at the width it is bound with, in a 16:9 frame.
 */
class VideoSuiteView(context: Context) : LinearLayout(context) {
    val jzVideoPlayerStandard = JZVideoPlayerStandard(context)

    init {
        addView(jzVideoPlayerStandard)
    }

    fun bind(suite: Suite, parentWidth: Int) {
        jzVideoPlayerStandard.layoutParams = LinearLayout.LayoutParams(parentWidth, parentWidth * 9 / 16)
        jzVideoPlayerStandard.setUp(suite.mediaUrl, JZVideoPlayer.SCREEN_WINDOW_NORMAL)
    }
}
