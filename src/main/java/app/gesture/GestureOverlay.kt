/*
 * Defines the contract for an overlay that measures itself inside a drawing box, draws onto a
 * canvas, reports ids and accessibility boxes, and handles gestures or finger lists by adding
 * events to a caller-supplied list.
 */
package app.gesture

import android.graphics.Canvas
import android.graphics.RectF
import app.accessibility.AccessibilityBox
import drawing.DrawingParams
import input.GestureEvent
import input.GestureType
import touch.FingerTracker.Finger

interface GestureOverlay {
    fun handleGesture(
        relativeX: Float,
        relativeY: Float,
        gestureType: GestureType,
        outEvents: MutableList<GestureEvent>,
    ): Boolean

    fun ids(): Set<Int>
    fun measure(drawingBox: RectF, params: DrawingParams? = null)
    fun bounds(): RectF
    fun draw(canvas: Canvas)
    fun accessibilityBoxes(): List<AccessibilityBox>
    fun handleFingers(
        fingers: List<Finger>,
        outEvents: MutableList<GestureEvent>,
    ): Boolean
}
