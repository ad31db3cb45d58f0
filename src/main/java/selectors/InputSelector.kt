package selectors

import input.GestureEvent

/**
 * Reduces the gestures of one touch pass to a bitmap of the GBA buttons held.
 */
fun interface InputSelector {
    fun select(events: List<GestureEvent>): Int
}
