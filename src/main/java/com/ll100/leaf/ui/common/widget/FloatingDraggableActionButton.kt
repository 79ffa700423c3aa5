/*
 * A floating action button that can be dragged. Each constructor installs the same pair of
 * listeners. The touch listener remembers where the finger went down and starts a platform drag
 * once the finger has moved more than 50 pixels from there. The drag listener hides the button
 * while any drag is in progress and shows it again when the drag ends. The start point lives in
 * local variables captured by the touch listener, so it persists across events of one gesture.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.content.Context
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View

class FloatingDraggableActionButton : FloatingActionButton {

    /**
     * Any change to these listeners has to be repeated in the other two constructors, which copy
     * them.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

        // These are in view-local coordinates and are overwritten on every down event.
        var startX = 0f
        var startY = 0f

        this.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val xPoint = event.x - startX
                        val yPoint = event.y - startY

                        // This is the straight-line distance from the down point. For example,
                        // down at (10,10) and a move to (40,50) gives exactly 50, so no drag
                        // starts; a move to (41,50) gives about 50.6, so the drag starts.
                        if (Math.sqrt(Math.pow(xPoint.toDouble(), 2.0) + Math.pow(yPoint.toDouble(),
                                2.0)) > 50) {

                            val clipData = ClipData.newPlainText("", "")
                            // The shadow builder receives the current touch position inside the
                            // button, made non-negative with abs.
                            val shadowBuilder = OffsetDragShadowBuilder(
                                Math.abs(event.x.toInt()),
                                Math.abs(event.y.toInt()), this@FloatingDraggableActionButton)

                            // The button is passed as the drag's local state, so drop targets can
                            // read it from the drag event. The clip data is empty.
                            this@FloatingDraggableActionButton.startDrag(clipData, shadowBuilder,
                                this@FloatingDraggableActionButton, 0)
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so normal click and press handling
                // of the button still runs.
                return false
            }
        })

        this.setOnDragListener(object : View.OnDragListener {
            override fun onDrag(v: View, event: DragEvent): Boolean {
                when (event.action) {
                    // Hiding on start and showing on end makes the shadow look like the only copy
                    // of the button while it moves.
                    DragEvent.ACTION_DRAG_STARTED -> this@FloatingDraggableActionButton.visibility = View.INVISIBLE
                    DragEvent.ACTION_DRAG_ENDED -> this@FloatingDraggableActionButton.visibility = View.VISIBLE
                    else -> {
                    }
                }//Do nothing
                // Returning true keeps this view receiving drag events, which the end-of-drag
                // handler needs.
                return true
            }
        })
    }

    /**
     * This constructor installs the same touch and drag listeners as the three-argument one.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        var startX = 0f
        var startY = 0f

        this.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val xPoint = event.x - startX
                        val yPoint = event.y - startY

                        if (Math.sqrt(Math.pow(xPoint.toDouble(), 2.0) + Math.pow(yPoint.toDouble(),
                                2.0)) > 50) {

                            val clipData = ClipData.newPlainText("", "")
                            val shadowBuilder = OffsetDragShadowBuilder(
                                Math.abs(event.x.toInt()),
                                Math.abs(event.y.toInt()), this@FloatingDraggableActionButton)

                            this@FloatingDraggableActionButton.startDrag(clipData, shadowBuilder,
                                this@FloatingDraggableActionButton, 0)
                        }
                    }
                }
                return false
            }
        })

        this.setOnDragListener(object : View.OnDragListener {
            override fun onDrag(v: View, event: DragEvent): Boolean {
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> this@FloatingDraggableActionButton.visibility = View.INVISIBLE
                    DragEvent.ACTION_DRAG_ENDED -> this@FloatingDraggableActionButton.visibility = View.VISIBLE
                    else -> {
                    }
                }//Do nothing
                return true
            }
        })
    }

    /**
     * This constructor installs the same touch and drag listeners as the three-argument one.
     */
    constructor(context: Context) : super(context) {

        var startX = 0f
        var startY = 0f

        this.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val xPoint = event.x - startX
                        val yPoint = event.y - startY

                        if (Math.sqrt(Math.pow(xPoint.toDouble(), 2.0) + Math.pow(yPoint.toDouble(),
                                2.0)) > 50) {

                            val clipData = ClipData.newPlainText("", "")
                            val shadowBuilder = OffsetDragShadowBuilder(
                                Math.abs(event.x.toInt()),
                                Math.abs(event.y.toInt()), this@FloatingDraggableActionButton)

                            this@FloatingDraggableActionButton.startDrag(clipData, shadowBuilder,
                                this@FloatingDraggableActionButton, 0)
                        }
                    }
                }
                return false
            }
        })

        this.setOnDragListener(object : View.OnDragListener {
            override fun onDrag(v: View, event: DragEvent): Boolean {
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> this@FloatingDraggableActionButton.visibility = View.INVISIBLE
                    DragEvent.ACTION_DRAG_ENDED -> this@FloatingDraggableActionButton.visibility = View.VISIBLE
                    else -> {
                    }
                }//Do nothing
                return true
            }
        })
    }
}
