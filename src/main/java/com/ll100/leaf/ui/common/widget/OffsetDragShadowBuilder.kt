package com.ll100.leaf.ui.common.widget

import android.graphics.Point
import android.view.View

// Drag shadow builder that places the touch point at the given start offset.
class OffsetDragShadowBuilder(private var startX: Int, private var startY: Int, view: View) : View.DragShadowBuilder(view) {

    override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)

        // The call to super sets a default touch point; this line then replaces it, so the shadow
        // keeps the offset where the drag started.
        outShadowTouchPoint?.set(startX, startY)
    }
}
