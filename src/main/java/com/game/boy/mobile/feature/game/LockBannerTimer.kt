/*
 * Counts down to a banner lock, then opens the banner lock screen; ticks are ignored.
 */
package com.game.boy.mobile.feature.game

import androidx.lifecycle.lifecycleScope
import com.game.boy.mobile.feature.lock_premium_case_2.LockBannerActivity
import app.tracking.BillingViewModel
import app.ads.CountdownTimerBase

    internal class LockBannerTimer(
        private val activity: GameActivity,
        millis: Long,
        viewModel: BillingViewModel,
    ) : CountdownTimerBase(millis, 1000, viewModel) {
        override fun onTimerFinished() {
            // launchWhenResumed holds the start until the activity is resumed, so the screen never
            // opens from the background.
            activity.lifecycleScope.launchWhenResumed {
                activity.startLockActivity(LockBannerActivity::class.java)
            }
        }

        /**
         * Left empty because this timer shows no per-tick progress.
         */
        override fun onTimerTick(millis: Long) {}
    }
