// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the screenshots shown
// beside the state slots.
package com.swordfish.lemuroid.lib.saves

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.swordfish.lemuroid.lib.library.CoreID
import com.swordfish.lemuroid.lib.library.db.entity.Game
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StatesPreviewManager(private val directoriesManager: DirectoriesManager) {

    suspend fun getPreviewForSlot(game: Game, coreID: CoreID, index: Int): Bitmap? = withContext(Dispatchers.IO) {
        getPreviewFile(game, coreID, index).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }

    suspend fun setPreviewForSlot(game: Game, bitmap: Bitmap, coreID: CoreID, index: Int) = withContext(Dispatchers.IO) {
        getPreviewFile(game, coreID, index).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun getPreviewFile(game: Game, coreID: CoreID, index: Int): File {
        val directory = File(directoriesManager.getStatesPreviewDirectory(), coreID.coreName).apply { mkdirs() }
        return File(directory, "${game.fileName}.slot${index + 1}.png")
    }
}
