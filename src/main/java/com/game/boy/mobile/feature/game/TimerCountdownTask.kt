/*
 * Drives a CountdownTimerBase for the game activity, running a lock-progress action on each tick
 * and a free-to-play finish action once it ends.
 */
package com.game.boy.mobile.feature.game

import androidx.lifecycle.lifecycleScope
import app.ads.CountdownTimerBase
import app.tracking.BillingViewModel

class TimerCountdownTask(
    private val activity: GameActivity,
    billingViewModel: BillingViewModel
) : CountdownTimerBase(10000L, 1000, billingViewModel, true) {

    override fun onTimerTick(millisUntilFinished: Long) {
        // launchWhenResumed holds each action until the activity is resumed, so ticks never touch
        // a paused screen.
        activity.lifecycleScope.launchWhenResumed { LockProgressTickAction(millisUntilFinished, activity).run() }
    }

    override fun onTimerFinished() {
        activity.lifecycleScope.launchWhenResumed { FreeToPlayFinishAction(activity).run() }
    }
}
