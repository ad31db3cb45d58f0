/*
 * Drives two pad ids from the horizontal touch position only, activating left near the left edge
 * and right near the right edge, and releases both on release.
 */
package app.pad

import controller.Pad

class PadPairEffect(private val leftPadId: Int, private val rightPadId: Int) : PadEffect {
    override fun onRelease(pads: Sequence<Pad>) {
        pads.forEach {pad ->
            pad.release(leftPadId)
            pad.release(rightPadId)
        }
    }

    /**
     * Both ids are set on every move, so x = 0.1 gives left only, x = 0.5 neither, x = 0.9 right
     * only.
     */
    override fun onMove(x: Float, y: Float, pads: Sequence<Pad>) {
        pads.forEach {pad ->
            pad.setActive(leftPadId, x < LEFT_THRESHOLD)
            pad.setActive(rightPadId, x > RIGHT_THRESHOLD)
        }
    }

    override fun padIds(): Set<Int> = setOf(leftPadId, rightPadId)

    companion object {
        private const val LEFT_THRESHOLD = 0.25
        private const val RIGHT_THRESHOLD = 0.75
    }
}
