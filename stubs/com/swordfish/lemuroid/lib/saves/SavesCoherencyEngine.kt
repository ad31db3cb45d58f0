// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): keeps the automatic
// state from undoing newer save RAM.
package com.swordfish.lemuroid.lib.saves

import com.swordfish.lemuroid.lib.library.CoreID
import com.swordfish.lemuroid.lib.library.db.entity.Game

class SavesCoherencyEngine(
    private val savesManager: SavesManager,
    private val statesManager: StatesManager,
) {
    /**
     * True when the save RAM was written well after the automatic state, which would then restore an
     * older game. Both are written together when a game ends, so a few seconds apart do not count.
     */
    fun shouldDiscardAutoSaveState(game: Game, coreID: CoreID): Boolean =
        savesManager.getSaveRAMLastModified(game) > statesManager.getAutoSaveLastModified(game, coreID) + TOLERANCE_MS

    companion object {
        private const val TOLERANCE_MS = 3000L
    }
}
