// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the controller
// layouts of the supported systems.
package com.swordfish.lemuroid.lib.library

import com.swordfish.lemuroid.lib.controller.ControllerConfig

object ControllerConfigs {
    const val TOUCH_GB = 0
    const val TOUCH_GBA = 1

    val GB = ControllerConfig("default_gb", TOUCH_GB, allowTouchOverlay = false)
    val GBA = ControllerConfig("default_gba", TOUCH_GBA, allowTouchOverlay = false)
}
