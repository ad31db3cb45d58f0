/*
 * Animator listener that makes the sub-menu layout visible as soon as an animation starts, so the
 * layout is visible while the animation runs.
 */
package com.game.boy.mobile.feature.main

import android.animation.Animator
import app.utils.setVisible as show

internal class SubMenuShowListener(
    private val visible: Boolean,
    private val activity: MainActivity,
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        // When visible is false nothing happens here, and SubMenuHideListener does the hiding at
        // animation end.
        if (visible) {
            activity.viewbinding.llSubMenu.show()
        }
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
