/*
 * Builds a CheatManager for dependency injection, taking the DirectoriesManager it needs from the
 * Koin scope it is invoked with.
 */
package app.di

import com.swordfish.lemuroid.lib.cheat.CheatManager
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object CheatManagerFactory : (Scope, ParametersHolder) -> CheatManager {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CheatManager {
        return CheatManager(
            scope.get(DirectoriesManager::class),

        )
    }
}
