/*
 * Registers a Koin module that builds PreLaunchViewModel, taking its KeyValueStorage from the
 * container.
 */
package app.di

import com.game.boy.mobile.pre_launch.PreLaunchViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module
import storage.KeyValueStorage

val featureModule: Module = module {
    viewModel {
        PreLaunchViewModel(
            get(KeyValueStorage::class),
        )
    }
}
