// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): gathers what a game
// needs to start: its core, ROM file, save RAM, automatic state and core options.
package com.swordfish.lemuroid.lib.game

import com.swordfish.lemuroid.lib.bios.BiosManager
import com.swordfish.lemuroid.lib.core.CoreVariable
import com.swordfish.lemuroid.lib.core.CoreVariablesManager
import com.swordfish.lemuroid.lib.library.LemuroidLibrary
import com.swordfish.lemuroid.lib.library.SystemCoreConfig
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import com.swordfish.lemuroid.lib.saves.SaveState
import com.swordfish.lemuroid.lib.saves.SavesCoherencyEngine
import com.swordfish.lemuroid.lib.saves.SavesManager
import com.swordfish.lemuroid.lib.saves.StatesManager
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class GameLoader(
    private val lemuroidLibrary: LemuroidLibrary,
    private val retrogradeDb: RetrogradeDatabase,
    private val directoriesManager: DirectoriesManager,
    private val biosManager: BiosManager,
    private val coreVariablesManager: CoreVariablesManager,
    private val savesManager: SavesManager,
    private val statesManager: StatesManager,
    private val savesCoherencyEngine: SavesCoherencyEngine,
) {
    sealed class LoadingState {
        object LoadingCore : LoadingState()
        object LoadingGame : LoadingState()
        class Ready(val gameData: GameData) : LoadingState()
    }

    /**
     * [coreLibrary] is the core's library path; [quickSaveData] the automatic state to restore, if
     * any; [saveRAMData] the game's save RAM, if any.
     */
    class GameData(
        val game: Game,
        val coreLibrary: String,
        val gameFile: File,
        val quickSaveData: SaveState?,
        val saveRAMData: ByteArray?,
        val coreVariables: List<CoreVariable>,
        val systemDirectory: File,
        val savesDirectory: File,
    ) {
        /** Same as [quickSaveData]; the name callers use. */
        fun initialSaveState(): SaveState? = quickSaveData
    }

    /**
     * Emits LoadingCore, LoadingGame, then Ready. The automatic state is read only when [loadSave]
     * is set and no newer save RAM makes it stale. Marks the game as played. Fails with a
     * [GameLoaderException] only.
     */
    fun load(game: Game, loadSave: Boolean, systemCoreConfig: SystemCoreConfig): Flow<LoadingState> = flow {
        emit(LoadingState.LoadingCore)
        if (biosManager.getMissingBiosFiles(systemCoreConfig).isNotEmpty()) {
            throw GameLoaderException(GameLoaderError.MISSING_BIOS)
        }
        val coreID = systemCoreConfig.coreID
        val coreLibrary = File(directoriesManager.getCoresDirectory(), coreID.libretroFileName).absolutePath

        emit(LoadingState.LoadingGame)
        val gameFile = lemuroidLibrary.getGameFile(game)
        if (!gameFile.isFile) throw GameLoaderException(GameLoaderError.LOAD_GAME)
        val saveRAMData: ByteArray?
        val quickSaveData: SaveState?
        try {
            saveRAMData = savesManager.getSaveRAM(game)
            val useAutoSave = loadSave && !savesCoherencyEngine.shouldDiscardAutoSaveState(game, coreID)
            quickSaveData = if (useAutoSave) statesManager.getAutoSave(game, coreID) else null
        } catch (e: IOException) {
            throw GameLoaderException(GameLoaderError.SAVES, e)
        }
        val coreVariables = coreVariablesManager.getOptionsForCore(systemCoreConfig)
        retrogradeDb.gameDao().update(game.copy(lastPlayedAt = System.currentTimeMillis()))

        val gameData = GameData(
            game,
            coreLibrary,
            gameFile,
            quickSaveData,
            saveRAMData,
            coreVariables,
            directoriesManager.getSystemDirectory(),
            directoriesManager.getSavesDirectory(),
        )
        emit(LoadingState.Ready(gameData))
    }
        .flowOn(Dispatchers.IO)
        .catch { throw it as? GameLoaderException ?: GameLoaderException(GameLoaderError.GENERIC, it) }
}
