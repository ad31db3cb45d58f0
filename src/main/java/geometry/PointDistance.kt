package geometry

import kotlin.math.sqrt

object PointDistance {
    /**
     * Euclidean distance between (x1, y1) and (x2, y2); note the argument order x1, x2, y1, y2.
     */
    fun distance(x1: Float, x2: Float, y1: Float, y2: Float): Float {
        val dx = x1 - x2
        val dy = y1 - y2
        return sqrt(dx * dx + dy * dy)
    }
}
