package com.ll100.leaf.ui.common.speakable

import android.content.Context

/**
 * The last panel of a speech text: the same submit step as after a repeat text.
 */
class SpeechTextPanel(context: Context) : PlayAllPanel(context)
