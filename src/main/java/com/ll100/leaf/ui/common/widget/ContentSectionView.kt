/*
 * Inflates a titled section into itself and holds one caller-supplied content layout under the
 * title. Both child getters look the view up again on each access, and setSection replaces any
 * earlier content.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R

class ContentSectionView(context: Context) : LinearLayout(context) {

    val titleTextView: TextView
        get() {
            return findViewById<TextView>(R.id.title_text)
        }

    val contentLayout: LinearLayout
        get() {
            return findViewById<LinearLayout>(R.id.content_layout)
        }

    init {
        // With this view as root, the inflated children are attached directly to this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.view_content_section, this)
    }

    fun setSection(title: String, content: LinearLayout) {
        titleTextView.text = title
        contentLayout.removeAllViews()
        contentLayout.addView(content)
    }
}
