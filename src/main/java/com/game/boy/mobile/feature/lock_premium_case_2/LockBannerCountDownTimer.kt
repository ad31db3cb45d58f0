/*
 * Counts down once from 10000 ms in 1000 ms ticks. Each tick updates LockBannerActivity's progress
 * bar and seconds label, and the activity finishes when the count ends. All UI work waits for the
 * resumed state.
 */
package com.game.boy.mobile.feature.lock_premium_case_2

import androidx.lifecycle.lifecycleScope
import app.ads.CountdownTimerBase

class LockBannerCountDownTimer(
    private val activity: LockBannerActivity
) : CountdownTimerBase(
    10000L,
    1000L,
    null,
    oneTime = true
) {
    override fun onTimerTick(millis: Long) {
        activity.lifecycleScope.launchWhenResumed {
            // For millis 7300, secondaryProgress becomes 73 and the label reads "7". Values below
            // 1000 set the progress to 0.
            if (millis < 1000L) binding.pbCountDown.secondaryProgress = 0
            else binding.pbCountDown.secondaryProgress = (millis / 100).toInt()
            binding.tvCountDown.text = "${millis / 1000}"
        }
    }

    override fun onTimerFinished() {
        activity.lifecycleScope.launchWhenResumed {
            finish()
        }
    }

    private val binding
        get() = activity.binding

    private val finish
        get() = activity::finish
}
