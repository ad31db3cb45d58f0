/*
 * Shows the remaining lock time on the progress bar's secondary track and in the countdown text.
 */
package com.game.boy.mobile.feature.game

class LockProgressTickAction(
    private val millis: Long,
    private val activity: GameActivity
) {

    suspend fun run() {
        // Under one second the bar drops to zero; otherwise 4500 ms gives 45 and text "4".
        if (millis < 1000) {
            activity.lockProgressBar().setSecondaryProgress(0)
        } else {
            activity.lockProgressBar().setSecondaryProgress((millis / 100).toInt())
        }

        activity.lockCountdownText().text = (millis / 1000).toString()
    }
}
