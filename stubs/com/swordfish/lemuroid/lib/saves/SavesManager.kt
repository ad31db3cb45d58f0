// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the games' save RAM
// (SRAM) files.
package com.swordfish.lemuroid.lib.saves

import com.swordfish.lemuroid.lib.library.db.entity.Game
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SavesManager(private val directoriesManager: DirectoriesManager) {

    /** The game's save RAM, or null when the game has none yet. */
    suspend fun getSaveRAM(game: Game): ByteArray? = withContext(Dispatchers.IO) {
        getSaveFile(game).takeIf { it.exists() }?.readBytes()
    }

    /** Stores [data] as the game's save RAM; an empty RAM is not written. */
    suspend fun setSaveRAM(game: Game, data: ByteArray) = withContext(Dispatchers.IO) {
        if (data.isNotEmpty()) getSaveFile(game).writeBytes(data)
    }

    /** When the save RAM was last written, or 0 when there is none. */
    fun getSaveRAMLastModified(game: Game): Long = getSaveFile(game).lastModified()

    private fun getSaveFile(game: Game): File =
        File(directoriesManager.getSavesDirectory(), "${game.fileName.substringBeforeLast('.')}.srm")
}
