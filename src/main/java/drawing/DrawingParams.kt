package drawing

/**
 * How a touch element is drawn: its scale and its colours (ARGB).
 */
data class DrawingParams(val scale: Float, val normalColor: Int, val pressedColor: Int)
