package input

/**
 * A gesture on the touch element with the given id.
 */
data class GestureEvent(val id: Int, val type: GestureType)
