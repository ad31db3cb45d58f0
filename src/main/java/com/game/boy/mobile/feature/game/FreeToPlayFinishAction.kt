package com.game.boy.mobile.feature.game

import com.game.boy.mobile.feature.lock_premium_case_1.LockFreeToPlayActivity
import wd.hide

class FreeToPlayFinishAction (private val activity: GameActivity) {
    private suspend fun run() {
        // The lock timer view is hidden before the free-to-play lock activity starts.
        activity.lockTimerView().hide()
        activity.startLockActivity(LockFreeToPlayActivity::class.java)
    }
}
