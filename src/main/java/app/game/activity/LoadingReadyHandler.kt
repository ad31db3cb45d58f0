/*
 * Starts the game once loading reports Ready, turning the stored restore, slot and boot flags into
 * game parameters for the activity.
 */
package app.game.activity

import com.swordfish.lemuroid.lib.game.GameLoader

internal class LoadingReadyHandler(
    private val state: GameLoader.LoadingState,
    private val activity: BaseGameActivity,
    private val restoreState: Boolean,
    private val autoSave: Boolean,
    private val slotName: String,
    private val ignoreSave: Boolean,
    private val isRetry: Boolean,
) {
    fun handle() {
        // Every other loading state makes handle do nothing, so it can be called for each reported
        // state.
        if (state is GameLoader.LoadingState.Ready) {
            // fakeBootOnly needs both a retry and auto-save enabled: isRetry=true with
            // autoSaveEnabled()=true gives true, and either being false gives false; coldBoot
            // takes ignoreSave directly.
            activity.startGame(
                activity.buildGameParams(
                    loadedGame = state.gameData,
                    restoreAutoSave = restoreState,
                    restoreAutoSaveOnError = autoSave,
                    gameStateSlotName = slotName,
                    coldBoot = ignoreSave,
                    fakeBootOnly = activity.gameSettings().autoSaveEnabled() && isRetry,
                ),
            )
        }
    }
}
