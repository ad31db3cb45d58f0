/*
 * Packs touch controller visibility, its settings and the screen insets into one Tuple3, shaped as
 * a suspend three-argument function.
 */
package com.game.boy.mobile.feature.game

import android.graphics.Rect
import app.tuples.Tuple3
import com.swordfish.lemuroid.lib.controller.TouchControllerSettingsManager

internal object VisibilitySettingsFunction :
    suspend (Boolean, TouchControllerSettingsManager.Settings, Rect) -> Tuple3<Boolean, TouchControllerSettingsManager.Settings, Rect> {
    /**
     * The fields keep their argument order, which any later destructuring depends on.
     */
    override suspend fun invoke(
        touchControllerVisibility: Boolean,
        touchControllerSettings: TouchControllerSettingsManager.Settings,
        insets: Rect
    ) =
        Tuple3(touchControllerVisibility, touchControllerSettings, insets)
}
