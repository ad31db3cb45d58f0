/*
 * Gives the settings screen two observed streams, events and the enabled state, each read from its
 * own SettingsStore built with the given context.
 */
package com.game.boy.mobile.feature.setttings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fc.SettingsStore
import app.viewmodel.DialogViewModel

class SettingsViewModel(context: Context) : DialogViewModel() {

    class SettingsViewModelFactory(private val context: Context) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SettingsViewModel(context) as T
        }
    }

    /**
     * Each property makes a separate SettingsStore instance from the same context.
     */
    val eventResult = SettingsStore(context).observeEvent()
    val enabledState = SettingsStore(context).observeEnabled()
}
