/*
 * Gives a text view image drawables for URLs straight away and fills them in later. loadImage
 * returns an empty UrlDrawable at once and starts a background task. The task loads the bitmap
 * with Glide at the given width and height, then on the main thread puts a sized, optionally
 * tinted drawable into the placeholder and redraws the text view.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.support.v4.graphics.drawable.DrawableCompat
import android.widget.TextView
import com.bumptech.glide.Glide

class UrlImageGetter(


        private val textView: TextView,

        private val context: Context,

        val width: Int,

        val height: Int) {

    fun loadImage(url: String, tintColor: Int, tintName: String?): Drawable {
        val urlDrawable = UrlDrawable()
        // The text view is passed to the task so that it can be invalidated once the image
        // arrives.
        ImageLoadTask(context, url, urlDrawable, tintColor, tintName).execute(textView)
        return urlDrawable
    }

    inner class ImageLoadTask(
            private val context: Context,

            private val source: String,

            private val urlDrawable: UrlDrawable,

            private val tintColor: Int,

            private val tintName: String?) : AsyncTask<TextView, Void, Bitmap?>() {

        /**
         * This is set in doInBackground and read in onPostExecute, so the task must be started
         * with at least one TextView.
         */
        private var target: TextView? = null

        override fun doInBackground(vararg params: TextView): Bitmap? {
            return loadBitmap(*params)
        }

        override fun onPostExecute(result: Bitmap?) {
            applyBitmap(result)
        }

        private fun loadBitmap(vararg params: TextView): Bitmap? {
            target = params[0]

            var source: Bitmap? = null

            try {
                // get() blocks until the bitmap is ready, which is allowed here only because this
                // runs in the background. Any exception leaves the result null.
                source = Glide.with(context)
                        .load(this.source)
                        .asBitmap()
                        .into(width, height).get()
            } catch (ex: Exception) {
                // a failed load leaves the bitmap null
            }

            return source
        }

        private fun applyBitmap(bitmap: Bitmap?) {
            // A null bitmap still yields a drawable; it is given the same bounds and simply shows
            // no image.
            val drawable = BitmapDrawable(context.resources, bitmap)

            drawable.setBounds(0, 0, width, height)
            // The placeholder gets its bounds only now, so it takes up its space once the image
            // has loaded.
            urlDrawable.setBounds(0, 0, width, height)
            urlDrawable.setDrawable(tint(drawable, tintColor))

            urlDrawable.invalidateSelf()

            // The text view is invalidated so it draws again with the new image.
            target!!.invalidate()
        }

        fun tint(drawable: Drawable, color: Int): Drawable {
            val wrapped = DrawableCompat.wrap(drawable)
            // A tint is applied only when tintName is not null; the name itself is not used, only
            // the colour.
            tintName?.let { DrawableCompat.setTint(wrapped, color) }
            return wrapped
        }
    }
}
