package te

/**
 * Touch input of the game screen's pads.
 */
object TouchInput {
    /**
     * A touch on the pads' menu button; code() is the MotionEvent action.
     */
    data class MenuEvent(private val action: Int) {
        fun code(): Int = action
    }
}
