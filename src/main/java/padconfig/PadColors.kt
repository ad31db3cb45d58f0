package padconfig

/**
 * The colour a pad's buttons and the screen's dividers are drawn in.
 */
class PadColors(private val color: Int) {
    fun color(): Int = color
}
