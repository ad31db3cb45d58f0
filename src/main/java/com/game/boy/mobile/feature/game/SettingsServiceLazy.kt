package com.game.boy.mobile.feature.game

import android.content.ComponentCallbacks
import bo.Qualifier
import di.Function0
import mn.getKoinScope
import td.KeyValueStorage

internal class SettingsServiceLazy(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<*>?
) : Function0<KeyValueStorage> {

    /**
     * Resolved from the Koin scope of the callbacks on each call, using the given qualifier and
     * parameters.
     */
    override fun invoke(): KeyValueStorage =
        callbacks.getKoinScope().get(KeyValueStorage::class, qualifier, parameters)
}
