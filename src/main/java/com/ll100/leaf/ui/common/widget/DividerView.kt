/*
 * A LinearLayout that fills itself from the divider_view layout and offers only the code
 * constructor.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.ll100.bang_chinese.R

class DividerView : LinearLayout {

  constructor(context: Context) : super(context) {
    LayoutInflater.from(context).inflate(R.layout.divider_view, this)
  }





}
