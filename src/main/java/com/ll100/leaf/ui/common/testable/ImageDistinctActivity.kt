/*
 * Shows a single image at full screen with zoom: the "fileUrl" extra is loaded by Glide into a
 * PhotoView, and tapping the image closes the screen in the same way as pressing back.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.ui.common.AccountActivity
import kotterknife.bindView

@Version(R.layout.layout_image_distinct)
class ImageDistinctActivity : AccountActivity() {
    val photoView: PhotoView by bindView(R.id.iv_photo)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        val image = intent.extras.getString("fileUrl")
        Glide.with(this).load(image).into(photoView)
        photoView.setOnClickListener { onBackPressed() }

    }
}
