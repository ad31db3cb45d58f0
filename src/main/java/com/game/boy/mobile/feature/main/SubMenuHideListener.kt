/*
 * Animator listener that hides the activity's sub-menu layout when an animation ends, but only
 * when it was built with visible false.
 */
package com.game.boy.mobile.feature.main

import android.animation.Animator
import app.utils.setGone as hide

internal class SubMenuHideListener(
    private val visible: Boolean,
    private val activity: MainActivity,
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // With visible true this listener does nothing at all, and the layout keeps whatever state
        // it had.
        if (!visible) {
            activity.viewbinding.llSubMenu.hide()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
