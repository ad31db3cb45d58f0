/*
 * Opens the game activity's touch menu from menu events. Each event is filtered by code, checked
 * against the menu icon and icon flow, and only true results open the menu.
 */
package com.game.boy.mobile.feature.game

import gba.game.emulator.metaverse.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import qa.IconMapper
import te.TouchInput.MenuEvent

class TouchMenuJob(
    private val menuEvents: SharedFlow<MenuEvent>,
    private val activity: GameActivity,
    private val iconFlow: Flow<Unit>
) {
    // Opens the touch menu for events with code 0 once the menu icon check passes.
    suspend fun run() {
        // Collecting a SharedFlow never completes on its own, so run suspends until its coroutine
        // is cancelled.
        menuEvents
            .filter { it.code() == 0 }
            .map { IconMapper.shouldHandleIcon(activity, R.drawable.ic_menu, iconFlow) }
            .filter { it }
            .collect {
                // Prepares the menu before showing it.
                activity.prepareTouchMenu()
                activity.showTouchMenu()
            }

    }
}
