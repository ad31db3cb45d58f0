/*
 * Shared action that does nothing, for callers that need a callback with no effect.
 */
package com.game.boy.mobile.feature.main

internal object NoOpAction : Function0<Unit> {
    override fun invoke() {}
}
