// Stand-in for Matisse's CaptureStrategy: where a photo taken in the picker would be stored.
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String)
