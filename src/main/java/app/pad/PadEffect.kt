/*
 * Contract for effects that move or release pads addressed by id.
 */
package app.pad

import controller.Pad

interface PadEffect {

    fun onRelease(pads: Sequence<Pad>)
    fun onMove(x: Float, y: Float, pads: Sequence<Pad>)
    fun padIds(): Set<Int>

}
