/*
 * Joins a config-and-ID pair with a visibility, settings and insets triple into one five-part
 * tuple, as a suspend two-argument function.
 */
package com.game.boy.mobile.feature.game

import android.graphics.Rect
import app.tuples.Tuple2
import app.tuples.Tuple3
import app.tuples.Tuple5
import com.swordfish.lemuroid.lib.controller.ControllerConfig
import com.swordfish.lemuroid.lib.controller.TouchControllerSettingsManager

internal class TouchControllerConfigCombiner :
    suspend (Tuple2<ControllerConfig, Int>, Tuple3<Boolean, TouchControllerSettingsManager.Settings, Rect>) -> Tuple5<ControllerConfig, Int, Boolean, TouchControllerSettingsManager.Settings, Rect> {
    /**
     * The result keeps the pair's two fields first and the triple's three after, as the Tuple5
     * type requires.
     */
    override suspend fun invoke(
        config: Tuple2<ControllerConfig, Int>,
        visibilitySettings: Tuple3<Boolean, TouchControllerSettingsManager.Settings, Rect>
    ) = config.combineWith(visibilitySettings)
}
