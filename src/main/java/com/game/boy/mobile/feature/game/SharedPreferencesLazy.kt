/*
 * Fetches SharedPreferences from the Koin container reached through an Android component, as a
 * function usable for lazy initialization.
 */
package com.game.boy.mobile.feature.game

import android.content.ComponentCallbacks
import android.content.SharedPreferences
import org.koin.core.qualifier.Qualifier
import org.koin.core.parameter.ParametersHolder
import org.koin.android.ext.android.getKoin

internal class SharedPreferencesLazy(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<SharedPreferences> {

    /**
     * Each call performs a new lookup with the stored qualifier and parameter factory.
     */
    override fun invoke(): SharedPreferences =
        callbacks.getKoin().get(SharedPreferences::class, qualifier, parameters)
}
