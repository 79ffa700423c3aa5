/*
 * A floating action menu whose buttons can be used to drag the whole menu. Every button added as a
 * child gets a touch listener and a drag listener. Touches are ignored while the menu is open.
 * Otherwise, a move of more than 50 pixels from the down point starts one drag of the menu per
 * gesture. The menu is hidden until that drag ends.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

class FloatingDraggableActionMenu : FloatingActionMenu {

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context) : super(context) {}

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // These are created fresh for each added child, so every button keeps its own start point
        // and drag flag.
        var startX = 0f
        var startY = 0f
        var dragStarted = false

        if (child is FloatingActionButton) {
            child.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {

                    // While the menu is open the touch is not handled for dragging.
                    if (isOpened()) {
                        return false
                    }

                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            startX = event.x
                            startY = event.y
                            dragStarted = false
                        }

                        MotionEvent.ACTION_MOVE -> {
                            val xPoint = event.x - startX
                            val yPoint = event.y - startY

                            // The flag limits each gesture to one drag. It is reset only by the
                            // next down event.
                            if (Math.sqrt(Math.pow(xPoint.toDouble(), 2.0) + Math.pow(yPoint.toDouble(),
                                    2.0)) > 50 && !dragStarted) {

                                val clipData = ClipData.newPlainText("", "")
                                // Adding the child's position turns the touch point into menu
                                // coordinates, so the shadow offset matches where the finger is on
                                // the menu.
                                val shadowBuilder = OffsetDragShadowBuilder(
                                        Math.abs((event.x + child.x).toInt()),
                                        Math.abs((event.y + child.y).toInt()), this@FloatingDraggableActionMenu)

                                this@FloatingDraggableActionMenu.startDrag(clipData, shadowBuilder, null, 0)
                                dragStarted = true
                            }
                        }
                    }
                    return false
                }
            })

            // This listener is on the child but shows and hides the whole menu, not just that
            // button.
            child.setOnDragListener(object : View.OnDragListener {
                override fun onDrag(v: View, event: DragEvent): Boolean {
                    when (event.action) {
                        DragEvent.ACTION_DRAG_STARTED -> this@FloatingDraggableActionMenu.visibility = View.INVISIBLE
                        DragEvent.ACTION_DRAG_ENDED -> this@FloatingDraggableActionMenu.visibility = View.VISIBLE
                        else -> {}
                    }//Do nothing
                    return true
                }
            })
        }
    }
}
