/*
 * Deferred lookup of the RetrogradeDatabase from the Koin container reached through the given
 * component callbacks.
 */
package com.game.boy.mobile.feature.main

import android.content.ComponentCallbacks
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class LazyKoinInjectorDatabase(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<RetrogradeDatabase> {
    override fun invoke(): RetrogradeDatabase {
        // The lookup runs on every call rather than at construction, and the qualifier and
        // parameters, either of which may be null, go to Koin unchanged.
        return callbacks.getKoin().get(RetrogradeDatabase::class, qualifier, parameters)
    }
}
