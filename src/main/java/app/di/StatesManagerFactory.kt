/*
 * Builds a StatesManager for dependency injection, taking the DirectoriesManager it needs from the
 * Koin scope it is invoked with.
 */
package app.di

import com.swordfish.lemuroid.lib.saves.StatesManager
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object StatesManagerFactory : (Scope, ParametersHolder) -> StatesManager {
    override fun invoke(scope: Scope, parameters: ParametersHolder): StatesManager {
        return StatesManager(
            scope.get(DirectoriesManager::class),

        )
    }
}
