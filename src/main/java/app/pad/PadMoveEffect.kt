/*
 * Moves its single pad id to each touch position on every given pad, and resets that position on
 * release.
 */
package app.pad

import controller.Pad

class PadMoveEffect(private val padId: Int) : PadEffect {
    override fun onRelease(pads: Sequence<Pad>) {
        pads.forEach {it.resetPosition(padId)}
    }

    override fun onMove(x: Float, y: Float, pads: Sequence<Pad>) {
        pads.forEach {it.moveTo(padId, x, y)}
    }

    override fun padIds(): Set<Int> = setOf(padId)
}
