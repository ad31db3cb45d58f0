/*
 * Builds a SavesManager for dependency injection, taking the DirectoriesManager it needs from the
 * Koin scope it is invoked with.
 */
package app.di

import com.swordfish.lemuroid.lib.saves.SavesManager
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SavesManagerFactory : (Scope, ParametersHolder) -> SavesManager {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SavesManager {
        return SavesManager(
            scope.get(DirectoriesManager::class),

        )
    }
}
