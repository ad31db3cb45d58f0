/*
 * Picks a grid column count from the RecyclerView's width in density-independent pixels and
 * divides it by a fixed scaling factor. The count is recalculated before every layout pass, so a
 * change in width such as a rotation takes effect on the next layout.
 */
package com.game.boy.mobile.shared

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.roundToInt

class DynamicGridLayoutManager(context: Context, val scaling: Int) :
    GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false) {
    val density = context.resources.displayMetrics.density

    /**
     * Integer division truncates the result, and max keeps at least one column. For example, 1080
     * px at density 2.625 is 411 dp, which gives 4 columns; with scaling 2 that is 2 columns, and
     * with scaling 5 it is 0, raised to 1.
     */
    fun computeSpanCount(widthPx: Int): Int {
        val widthDp = pxToDp(widthPx.toFloat())
        // Column count by width in dp, divided by the scaling factor
        val columns = when {
            widthDp >= 840 -> 12
            widthDp >= 600 -> 8
            else -> 4
        } / scaling
        return max(columns, 1)
    }

    fun pxToDp(px: Float): Int {
        return (px / density).roundToInt()
    }

    fun updateSpanCount(widthPx: Int) {
        spanCount = computeSpanCount(widthPx)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Updating the span count before the parent lays out children makes the new count apply to
        // this same pass.
        updateSpanCount(width)
        super.onLayoutChildren(recycler, state)
    }
}
