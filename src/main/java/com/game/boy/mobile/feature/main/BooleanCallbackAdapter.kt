/*
 * Adapts a no-argument action to a Boolean callback: true runs the action, false does nothing.
 */
package com.game.boy.mobile.feature.main

internal class BooleanCallbackAdapter(private val action: Function0<Unit>) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        if (value) {
            action()
        }
    }
}
