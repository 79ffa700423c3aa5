/*
 * Passes its message unchanged to LeafException and adds no state of its own.
 */
package com.ll100.leaf.ui.common.courseware

import com.ll100.leaf.client.LeafException

class AudioPlayerException(message: String) : LeafException(message)
