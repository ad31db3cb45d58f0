// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the BIOS files cores
// read from the system directory.
package com.swordfish.lemuroid.lib.bios

import com.swordfish.lemuroid.lib.library.SystemCoreConfig
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import java.io.File

class BiosManager(private val directoriesManager: DirectoriesManager) {

    /** The BIOS files [systemCoreConfig] needs that are not in the system directory. */
    fun getMissingBiosFiles(systemCoreConfig: SystemCoreConfig): List<String> =
        systemCoreConfig.requiredBIOSFiles.filterNot { File(directoriesManager.getSystemDirectory(), it).exists() }

    /**
     * Copies [file] into the system directory when it is a known BIOS file; returns whether it was
     * one.
     */
    fun tryAddBios(file: File): Boolean {
        if (file.name.lowercase() !in KNOWN_BIOS_FILES) return false
        file.copyTo(File(directoriesManager.getSystemDirectory(), file.name.lowercase()), overwrite = true)
        return true
    }

    companion object {
        private val KNOWN_BIOS_FILES = setOf("gb_bios.bin", "gbc_bios.bin", "gba_bios.bin")
    }
}
