package app.pad

import controller.Pad
import geometry.PointDistance

class PadSnapEffect(private val padId: Int) : PadEffect {
    override fun onRelease(pads: Sequence<Pad>) {
        pads.forEach {it.resetPosition(padId)}
    }

    // Beyond the outer radius the pad follows the touch; inside the smaller radius it snaps back to the centre.
    override fun onMove(x: Float, y: Float, pads: Sequence<Pad>) {
        if( PointDistance.distance( x, 0.5f, y, 0.5f) > RADIUS_MAX ) {
            pads.forEach {pad -> pad.moveTo(padId, x, y )}
        } else if( PointDistance.distance( x, 0.5f, y, 0.5f) < RADIUS_SNAP ) {
            pads.forEach {pad -> pad.moveTo(padId, 0.5f, 0.5f )}
        }
    }

    override fun padIds(): Set<Int> = setOf(padId)

    companion object {
        private const val RADIUS_MAX = 0.25f
        // 0.9 × 0.25 = 0.225. Between 0.225 and 0.25 neither branch runs, so the pad keeps its
        // last position. This stops it jittering at the edge.
        private const val RADIUS_SNAP = 0.9f * RADIUS_MAX
    }
}
