// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the systems the app
// plays, the file extensions that identify their ROMs and the cores that run them.
package com.swordfish.lemuroid.lib.library

import com.swordfish.lemuroid.lib.controller.ControllerConfig
import java.util.Locale

enum class SystemID(val dbname: String) {
    GB("gb"),
    GBC("gbc"),
    GBA("gba"),
}

/**
 * [systemCoreConfigs] lists the cores the system runs on, the first being the default.
 */
data class GameSystem(
    val id: SystemID,
    val uniqueExtensions: List<String>,
    val systemCoreConfigs: List<SystemCoreConfig>,
) {
    companion object {
        private fun config(coreID: CoreID, controllerConfig: ControllerConfig) =
            SystemCoreConfig(coreID, hashMapOf(0 to arrayListOf(controllerConfig)))

        private val SYSTEMS = listOf(
            GameSystem(
                SystemID.GB,
                listOf("gb"),
                listOf(config(CoreID.GAMBATTE, ControllerConfigs.GB), config(CoreID.MGBA, ControllerConfigs.GB)),
            ),
            GameSystem(
                SystemID.GBC,
                listOf("gbc"),
                listOf(config(CoreID.GAMBATTE, ControllerConfigs.GB), config(CoreID.MGBA, ControllerConfigs.GB)),
            ),
            GameSystem(SystemID.GBA, listOf("gba"), listOf(config(CoreID.MGBA, ControllerConfigs.GBA))),
        )

        /** The system stored in the database under [id]; throws for an unknown one. */
        fun findById(id: String): GameSystem = SYSTEMS.first { it.id.dbname == id }

        fun findByFileExtension(extension: String): GameSystem? {
            val lowerCase = extension.lowercase(Locale.US)
            return SYSTEMS.firstOrNull { lowerCase in it.uniqueExtensions }
        }
    }
}
