// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the games' saved
// states, the automatic one and the numbered slots.
package com.swordfish.lemuroid.lib.saves

import com.swordfish.lemuroid.lib.library.CoreID
import com.swordfish.lemuroid.lib.library.db.entity.Game
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * States are kept per core, as a state only loads into the core that wrote it.
 */
class StatesManager(private val directoriesManager: DirectoriesManager) {

    suspend fun getAutoSave(game: Game, coreID: CoreID): SaveState? = read(getStateFile(game, coreID, AUTO_SAVE))

    suspend fun setAutoSave(game: Game, coreID: CoreID, saveState: SaveState) =
        write(getStateFile(game, coreID, AUTO_SAVE), saveState)

    suspend fun getSlotSave(game: Game, coreID: CoreID, index: Int): SaveState? =
        read(getStateFile(game, coreID, "slot${index + 1}"))

    suspend fun setSlotSave(game: Game, coreID: CoreID, saveState: SaveState, index: Int) =
        write(getStateFile(game, coreID, "slot${index + 1}"), saveState)

    /** When the automatic state was last written, or 0 when there is none. */
    fun getAutoSaveLastModified(game: Game, coreID: CoreID): Long = getStateFile(game, coreID, AUTO_SAVE).lastModified()

    private suspend fun read(file: File): SaveState? = withContext(Dispatchers.IO) {
        file.takeIf { it.exists() }?.let { SaveState(it.readBytes()) }
    }

    private suspend fun write(file: File, saveState: SaveState) = withContext(Dispatchers.IO) {
        file.writeBytes(saveState.state)
    }

    private fun getStateFile(game: Game, coreID: CoreID, name: String): File {
        val directory = File(directoriesManager.getStatesDirectory(), coreID.coreName).apply { mkdirs() }
        return File(directory, "${game.fileName}.$name")
    }

    companion object {
        private const val AUTO_SAVE = "state"
    }
}
