/*
 * Wraps Android's CountDownTimer so that subclasses receive tick and finish callbacks, and keeps
 * the remaining time across pauses. start builds a timer from remainingMillis only while
 * timerReady is true, and then clears timerReady. When the timer finishes, it calls
 * onTimerFinished and then restart, which rewinds to the full duration. Purchased users and free
 * countries skip start entirely. A oneTime timer blocks every later start once it finishes.
 */
package app.ads

import android.os.CountDownTimer
import app.remoteconfig.DsFeatureFlags
import app.tracking.BillingViewModel

abstract class CountdownTimerBase(
        millisInFuture: Long,
        countDownInterval: Long,
        private val billingClientManager: BillingViewModel? = null,
        var oneTime: Boolean = false,
        var checkFreeCountry: Boolean = DsFeatureFlags.freeCountry
) {

    private var countDownTimer: CountDownTimer? = null
    var ticking = false
    var oneTimeFinished = false
    private var millisInFuture: Long = millisInFuture
    private var interval: Long = countDownInterval
    var timerReady = true
    private var remainingMillis: Long = millisInFuture

    abstract fun onTimerTick(millisUntilFinished: Long)

    abstract fun onTimerFinished()

    fun reset() {
        // The timer is cancelled only if one was started. remainingMillis is kept, so a 30000 ms
        // timer last ticked at 12000 resumes from 12000 on the next start.
        if (!timerReady) countDownTimer?.cancel()
        ticking = false
        timerReady = true
    }

    fun restart() {
        countDownTimer?.cancel()
        remainingMillis = millisInFuture
        timerReady = true
        ticking = false
    }

    @Synchronized
    fun start() {
        // Purchased users and free countries never get a countdown.
        if ((billingClientManager != null && billingClientManager.hasPurchased())
                || checkFreeCountry
        ) return
        // Neither reset nor restart clears this flag.
        if (oneTimeFinished) return
        if (timerReady) {
            countDownTimer = object : CountDownTimer(remainingMillis, interval) {
                override fun onTick(millisUntilFinished: Long) {
                    remainingMillis = millisUntilFinished
                    onTimerTick(millisUntilFinished)
                    ticking = true
                }

                override fun onFinish() {
                    // timerReady is still false here, so a start called inside onTimerFinished is
                    // ignored. A repeating timer must be started again after this callback
                    // returns.
                    oneTimeFinished = oneTime
                    ticking = false
                    onTimerFinished()
                    restart()
                }
            }.start()
            // Blocks a second start from running a parallel timer.
            timerReady = false
            ticking = true
        }
    }
}
