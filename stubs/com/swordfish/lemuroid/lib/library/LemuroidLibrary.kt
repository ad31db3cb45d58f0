// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): indexes the ROM files
// of the app's storages into the game database.
package com.swordfish.lemuroid.lib.library

import android.net.Uri
import com.swordfish.lemuroid.lib.bios.BiosManager
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.db.entity.Game
import com.swordfish.lemuroid.lib.library.metadata.GameMetadataProvider
import com.swordfish.lemuroid.lib.storage.StorageProviderRegistry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LemuroidLibrary(
    private val retrogradeDb: RetrogradeDatabase,
    private val storageProviderRegistry: StorageProviderRegistry,
    private val gameMetadataProvider: GameMetadataProvider,
    private val biosManager: BiosManager,
) {
    /**
     * Adds a game for each ROM file found whose extension names a system, keeps the games found
     * again, and removes the games whose files are gone. BIOS files found are copied to the system
     * directory instead. Returns how many games were added.
     */
    suspend fun indexLibrary() = withContext(Dispatchers.IO) {
        val startedAt = System.currentTimeMillis()
        val dao = retrogradeDb.gameDao()
        var added = 0
        storageProviderRegistry.listFiles().forEach { file ->
            if (biosManager.tryAddBios(file)) return@forEach
            val system = GameSystem.findByFileExtension(file.extension) ?: return@forEach
            val fileUri = Uri.fromFile(file).toString()
            val existing = dao.selectByFileUri(fileUri)
            if (existing != null) {
                dao.update(existing.copy(lastIndexedAt = startedAt))
            } else {
                val metadata = gameMetadataProvider.retrieveMetadata(file, system)
                added++
                dao.insert(
                    Game(
                        fileName = file.name,
                        fileUri = fileUri,
                        title = metadata?.name ?: file.nameWithoutExtension,
                        systemId = system.id.dbname,
                        coverFrontUrl = metadata?.thumbnail,
                        lastIndexedAt = startedAt,
                    ),
                )
            }
        }
        dao.deleteIndexedBefore(startedAt)
        added
    }

    /** The ROM file of [game]. */
    fun getGameFile(game: Game): File = File(Uri.parse(game.fileUri).path ?: game.fileName)
}
