/*
 * Deferred lookup of the NotificationHelper from the Koin container that the given component
 * callbacks give access to.
 */
package com.game.boy.mobile.feature.main

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.tracking.NotificationHelper

internal class LazyKoinInjectorNotification(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<NotificationHelper> {
    override fun invoke(): NotificationHelper {
        // Nothing is cached here, so each invocation asks Koin again, using the given qualifier
        // and parameter producer as they are.
        return callbacks.getKoin().get(NotificationHelper::class, qualifier, parameters)
    }
}
