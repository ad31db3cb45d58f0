/*
 * Implements the overlay contract with inert behaviour: nothing is measured or drawn, no ids or
 * accessibility boxes are reported, and both input handlers return false without touching the
 * event list.
 */
package app.gesture

import android.graphics.Canvas
import android.graphics.RectF
import app.accessibility.AccessibilityBox
import drawing.DrawingParams
import input.GestureEvent
import input.GestureType
import touch.FingerTracker.Finger

class NoOpGestureOverlay : GestureOverlay {
    override fun handleGesture(
        relativeX: Float,
        relativeY: Float,
        gestureType: GestureType,
        outEvents: MutableList<GestureEvent>,
    ): Boolean = false

    override fun ids(): Set<Int> = emptySet()

    override fun measure(drawingBox: RectF, params: DrawingParams?) {
    }

    /**
     * Returns a new empty RectF on each call, so a caller that mutates it changes no later result.
     */
    override fun bounds(): RectF = RectF()

    override fun draw(canvas: Canvas) {
    }

    override fun accessibilityBoxes(): List<AccessibilityBox> = emptyList()

    override fun handleFingers(
        fingers: List<Finger>,
        outEvents: MutableList<GestureEvent>,
    ): Boolean = false
}
