/*
 * Deferred lookup of the KeyValueStorage from Koin, reached through the given component callbacks.
 */
package com.game.boy.mobile.feature.main

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import storage.KeyValueStorage

internal class LazyKoinInjectorStorage(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<KeyValueStorage> {
    override fun invoke(): KeyValueStorage {
        // Koin is queried anew on every call, and the optional qualifier and parameter producer
        // are passed through untouched.
        return callbacks.getKoin().get(KeyValueStorage::class, qualifier, parameters)
    }
}
