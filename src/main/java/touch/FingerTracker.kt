package touch

object FingerTracker {
    /**
     * A finger on the screen: its pointer id and position relative to the touch element, 0 to 1.
     */
    data class Finger(val pointerId: Int, val x: Float, val y: Float)
}
