package app.ads

import android.app.Activity

import androidx.window.layout.WindowMetricsCalculator

object ScreenSize {

    var width = 0
    var height = 0

    const val ratioOne = 0.78
    const val ratioTwo = 0.42
    const val ratioThree = 0.91
    const val ratioFour = 0.25

    /**
     * width and height stay 0 until this runs; values are current window bounds in pixels.
     */
    fun updateWindowSize(activity: Activity) {
        val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity)
        val bounds = metrics.bounds
        width = bounds.width()
        height = bounds.height()
    }

    /**
     * Height of a store screen's centre image: ratioTwo of the window height (0 before
     * updateWindowSize).
     */
    fun imageHeight(): Int = (height * ratioTwo).toInt()


}
