/*
 * Shared callback that always returns false, for callers needing a constant.
 */
package com.game.boy.mobile.feature.main

internal object FalseProvider : Function0<Boolean> {
    override fun invoke(): Boolean = false
}
