/*
 * Bundles a controller config and touch controller ID into a Tuple2, so it fits where a suspend
 * two-argument function is expected.
 */
package com.game.boy.mobile.feature.game

import app.tuples.Tuple2
import com.swordfish.lemuroid.lib.controller.ControllerConfig

internal object ControllerConfigPairFunction :
    suspend (ControllerConfig, Int) -> Tuple2<ControllerConfig, Int> {
    override suspend fun invoke(config: ControllerConfig, touchControllerID: Int) =
        Tuple2(config, touchControllerID)
}
