package app.game.activity

import android.view.InputDevice
import android.view.MotionEvent
import app.tuples.Tuple2

// Pairs the axis lookup with the motion event when the two flows are combined.
object MotionEventPairAdapter {
    /**
     * Delegates to BaseGameActivity.pairMotionEvent with both arguments unchanged and in order.
     */
    suspend fun pairMotionEvent(ports: ((InputDevice) -> Int), event: MotionEvent): Tuple2<((InputDevice) -> Int), MotionEvent> = BaseGameActivity.pairMotionEvent(ports, event)
}
