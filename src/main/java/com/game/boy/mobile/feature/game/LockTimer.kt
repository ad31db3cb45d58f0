/*
 * Forwards each tick's remaining time to the activity, and on finish marks the lock shown and
 * displays the lock screen.
 */
package com.game.boy.mobile.feature.game

import androidx.lifecycle.lifecycleScope
import app.tracking.BillingViewModel
import app.ads.CountdownTimerBase

internal class LockTimer(
    private val activity: GameActivity,
    millis: Long,
    viewModel: BillingViewModel
) : CountdownTimerBase(millis, 1000, viewModel, true) {

    override fun onTimerFinished() {
        // The flag is set at once, even if showing the screen waits for the resumed state.
        activity.setLockShown(true)
        activity.lifecycleScope.launchWhenResumed { activity.showLockScreen() }
    }

    override fun onTimerTick(millis: Long) {
        activity.updateLockTimer(millis)
    }
}
