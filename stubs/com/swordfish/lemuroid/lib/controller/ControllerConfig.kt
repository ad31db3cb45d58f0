// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): a controller layout
// a core offers.
package com.swordfish.lemuroid.lib.controller

import java.io.Serializable

/**
 * [touchControllerID] names the touch pad layout; [allowTouchOverlay] says the pads may lie over the
 * game screen, so no dividers separate them from it.
 */
data class ControllerConfig(
    val name: String,
    val touchControllerID: Int,
    val allowTouchOverlay: Boolean,
) : Serializable
