// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the app-private
// directories the library keeps its files in.
package com.swordfish.lemuroid.lib.storage

import android.content.Context
import java.io.File

/**
 * Every directory lives under the app's files directory and is created on first use.
 */
class DirectoriesManager(private val appContext: Context) {

    fun getCoresDirectory(): File = directory("cores")

    /** Where BIOS files are kept; handed to the core as its system directory. */
    fun getSystemDirectory(): File = directory("system")

    /** ROM files imported into the app itself rather than into the chosen folder. */
    fun getInternalRomsDirectory(): File = directory("roms")

    fun getSavesDirectory(): File = directory("saves")

    fun getStatesDirectory(): File = directory("states")

    fun getStatesPreviewDirectory(): File = directory("state-previews")

    fun getCheatsDirectory(): File = directory("cheats")

    private fun directory(name: String): File = File(appContext.filesDir, name).apply { mkdirs() }
}
