/*
 * Builds a LemuroidLibrary for dependency injection, taking its database, storage provider
 * registry, metadata provider and BIOS manager from the Koin scope it is invoked with.
 */
package app.di

import com.swordfish.lemuroid.lib.bios.BiosManager
import com.swordfish.lemuroid.lib.library.LemuroidLibrary
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.library.metadata.GameMetadataProvider
import com.swordfish.lemuroid.lib.storage.StorageProviderRegistry
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The function type matches a Koin definition, so this object can be passed where Koin expects
 * one.
 */
object LemuroidLibraryFactory : (Scope, ParametersHolder) -> LemuroidLibrary {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LemuroidLibrary {
        return LemuroidLibrary(
            scope.get<RetrogradeDatabase>(RetrogradeDatabase::class),
            scope.get(StorageProviderRegistry::class),
            scope.get(GameMetadataProvider::class),
            scope.get(BiosManager::class),

        )
    }
}
