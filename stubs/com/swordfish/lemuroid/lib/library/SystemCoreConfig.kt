// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): how a system runs on
// one core.
package com.swordfish.lemuroid.lib.library

import com.swordfish.lemuroid.lib.controller.ControllerConfig
import java.io.Serializable

/**
 * [controllerConfigs] maps a port to the layouts it offers, the first being the default;
 * [requiredBIOSFiles] are file names the core needs in the system directory.
 */
data class SystemCoreConfig(
    val coreID: CoreID,
    val controllerConfigs: HashMap<Int, ArrayList<ControllerConfig>>,
    val requiredBIOSFiles: ArrayList<String> = arrayListOf(),
) : Serializable
