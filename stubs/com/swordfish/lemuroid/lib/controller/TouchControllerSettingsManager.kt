// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the size and place of
// the touch pads, per pad layout and screen orientation.
package com.swordfish.lemuroid.lib.controller

import android.content.SharedPreferences

class TouchControllerSettingsManager(private val sharedPreferences: SharedPreferences) {

    /** [scale] and the margins are fractions of their range; [rotation] is in degrees. */
    data class Settings(
        val scale: Float = 0.5f,
        val rotation: Float = 0f,
        val marginX: Float = 0f,
        val marginY: Float = 0f,
    )

    /** The stored settings of the pad layout in that orientation, or the defaults. */
    fun retrieveSettings(touchControllerID: Int, orientation: Int): Settings {
        val prefix = prefix(touchControllerID, orientation)
        val defaults = Settings()
        return Settings(
            sharedPreferences.getFloat("${prefix}scale", defaults.scale),
            sharedPreferences.getFloat("${prefix}rotation", defaults.rotation),
            sharedPreferences.getFloat("${prefix}margin_x", defaults.marginX),
            sharedPreferences.getFloat("${prefix}margin_y", defaults.marginY),
        )
    }

    private fun prefix(touchControllerID: Int, orientation: Int) = "touch_controller_${touchControllerID}_${orientation}_"
}
