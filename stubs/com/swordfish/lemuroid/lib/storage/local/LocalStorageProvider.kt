// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): lists the ROM files
// kept in the app's own ROM directory.
package com.swordfish.lemuroid.lib.storage.local

import android.content.Context
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import java.io.File

class LocalStorageProvider(
    context: Context,
    private val directoriesManager: DirectoriesManager,
) {
    fun listFiles(): Sequence<File> = directoriesManager.getInternalRomsDirectory().walk().filter { it.isFile }
}
