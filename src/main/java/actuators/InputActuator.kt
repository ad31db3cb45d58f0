package actuators

/**
 * Applies a bitmap of the GBA buttons held.
 */
fun interface InputActuator {
    /**
     * A fun interface, so a lambda taking the bitmap can implement it.
     */
    fun actuate(gbaInputBitmap: Int)
}
