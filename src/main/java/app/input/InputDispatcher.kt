/*
 * Feeds gesture events through the selector to get an input bitmap, then hands that bitmap, or one
 * passed in directly, to the actuator.
 */
package app.input

import input.GestureEvent
import selectors.InputSelector
import actuators.InputActuator

class InputDispatcher(
    private val selector: InputSelector,
    private val actuator: InputActuator,
) {
    fun actuate(gbaInputBitmap: Int) {
        actuator.actuate(gbaInputBitmap)
    }

    fun dispatchEvents(events: List<GestureEvent>) {
        actuate(selector.select(events))
    }

    companion object;
}
