package com.game.boy.mobile.feature.game

import android.content.ComponentCallbacks
import android.content.SharedPreferences
import bo.Qualifier
import di.Function0
import mn.getKoinScope

internal class SharedPreferencesLazy(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<*>?
) : Function0<SharedPreferences> {

    /**
     * Resolved from the Koin scope of the callbacks on each call, using the given qualifier and
     * parameters.
     */
    override fun invoke(): SharedPreferences =
        callbacks.getKoinScope().get(SharedPreferences::class, qualifier, parameters)
}
