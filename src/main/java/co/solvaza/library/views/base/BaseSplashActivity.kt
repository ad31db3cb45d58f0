package co.solvaza.library.views.base

import android.content.Intent
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.viewbinding.ViewBinding
import app.reload.log2
import app.reload.recordError
import java.util.Timer
import java.util.TimerTask
import app.billing2.RemoteConfigFirstLoadingEvent
import app.tracking.Analytics
import app.tracking.logEvent
import app.tracking.LoadResult
import app.tracking.PreferenceStore

/**
 * Forwards to nextIntent when a LoadResult arrives through Analytics, or after splashDelay if none
 * comes, whichever happens first.
 */
abstract class BaseSplashActivity<T : ViewBinding> : CommonBaseActivity<T>(null) {
    /**
     * Must be assigned before onCreate reads settings; otherwise the lateinit access throws.
     */
    lateinit var settingsLazy: Lazy<PreferenceStore>

    /**
     * Set by the timeout so that a late LoadResult does not start nextIntent a second time.
     */
    var navigated = false

    abstract val nextIntent: Intent

    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The skip path reports nothing, because reportEvent is false.
        if (settings.shouldSkipSplash()) {
            startActivity(nextIntent)
            cancelTimer()
            reportSplashResult(false, true, "0s")
            finish()
        } else {

            val startTime = System.currentTimeMillis()

            // With splashDelay at 5000 ms, the timeout reports "5s (failed)" with loadStatus
            // false.
            scheduleTimeout({
                try {
                    // Once the screen is left (back, or a LoadResult that already went on), the
                    // timeout opens nothing.
                    if (isFinishing) return@scheduleTimeout
                    cancelTimer()
                    navigated = true
                    startActivity(nextIntent)
                    finish()
                    reportSplashResult(
                        true,
                        false,
                        "${splashDelay / 1000}s (failed)"
                    )
                } catch (e: Exception) {
                    recordError(e)
                }
            }, splashDelay)

            Analytics.register<LoadResult>(this) {
                try {
                    if (!navigated) {
                        startActivity(nextIntent)
                        cancelTimer()
                        finish()
                        val waitingTime = System.currentTimeMillis() - startTime
                        // Example: a wait of 1234 ms is reported as "1.2s".
                        val waitingTimeStr = ("%.1f".format(waitingTime.toFloat() / 1000) + "s").also {
                            log2("Splash screen waiting $it")
                        }
                        reportSplashResult(true, true, waitingTimeStr)
                    }
                } catch (e: Exception) {
                    recordError(e)
                }
            }
        }
    }

    override fun onDestroy() {
        cancelTimer()
        super.onDestroy()
    }

    val splashDelay: Long
        get() = 5000L

    @CallSuper
    protected open fun reportSplashResult(
        reportEvent: Boolean,
        loadStatus: Boolean,
        waitingTime: String
    ) {
        if (reportEvent) {
            logEvent(RemoteConfigFirstLoadingEvent(waitingTime, loadStatus))
        }
    }

    private val settings: PreferenceStore
        get() = settingsLazy.value

    /**
     * Keeps at most one pending timeout, since any earlier timer is cancelled first. TimerTask
     * runs on the Timer thread, so the callback is posted to the UI thread.
     */
    private fun scheduleTimeout(doneCallback: () -> Unit, delay: Long) {
        cancelTimer()
        val timer = Timer().also { this.timer = it }
        val newTask = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    doneCallback()
                }
            }
        }
        timer.schedule(newTask, delay)
    }

    private fun cancelTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }
}
