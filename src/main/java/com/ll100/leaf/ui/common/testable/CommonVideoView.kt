/*
 * Hosts a JZ video player from a layout. play sizes it to the screen width less 20dp, sets a 16:9
 * height and loads the URL in normal window mode.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import cn.jzvd.JZVideoPlayerStandard
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import kotterknife.bindView
import org.jetbrains.anko.dip

class CommonVideoView : LinearLayout {
    val videoView: JZVideoPlayerStandard by bindView(R.id.video_view)


    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.common_video_view, this)
    }

    fun play(mediaUrl: String) {
        // This is a static field, so it applies to every JZ player in the process.
        cn.jzvd.JZVideoPlayer.FULLSCREEN_ORIENTATION = 0
        val screenWidth = DimensUtil.getScreenWidth(context) - context.dip(20)
        // For example, a width of 1020px gives 1020*9/16 = 573px after integer division.
        val screenHeight = screenWidth * 9 / 16// 按照16:9的宽高比
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight)
        videoView.layoutParams = layoutParams
        videoView.setUp(mediaUrl, cn.jzvd.JZVideoPlayer.SCREEN_WINDOW_NORMAL)
    }
}
