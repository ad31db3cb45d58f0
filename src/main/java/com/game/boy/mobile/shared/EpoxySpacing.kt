package com.game.boy.mobile.shared

import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyItemSpacingDecorator

/**
 * Adds even spacing, in pixels, between the items of a list or grid.
 */
object EpoxySpacing {
    /**
     * Each call adds another decorator, and RecyclerView adds their offsets together, so two calls
     * double the gap.
     */
    fun setSpacing(recyclerView: RecyclerView, spacingPx: Int) {
        recyclerView.addItemDecoration(EpoxyItemSpacingDecorator(spacingPx))
    }

    /**
     * applyGridSpacing, applyTo and attach are all plain setSpacing.
     */
    fun applyGridSpacing(recyclerView: RecyclerView, spacingPx: Int) = setSpacing(recyclerView, spacingPx)

    fun applyTo(recyclerView: RecyclerView, spacingPx: Int) = setSpacing(recyclerView, spacingPx)

    fun attach(recyclerView: RecyclerView, spacingPx: Int) = setSpacing(recyclerView, spacingPx)
}
