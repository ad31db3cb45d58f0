/*
 * Ends a free-to-play session by hiding the lock timer view, then opening the free-to-play lock
 * screen.
 */
package com.game.boy.mobile.feature.game

import com.game.boy.mobile.feature.lock_premium_case_1.LockFreeToPlayActivity
import app.utils.setGone

class FreeToPlayFinishAction (private val activity: GameActivity) {
    suspend fun run() {
        activity.lockTimerView().setGone()
        activity.startLockActivity(LockFreeToPlayActivity::class.java)
    }
}
