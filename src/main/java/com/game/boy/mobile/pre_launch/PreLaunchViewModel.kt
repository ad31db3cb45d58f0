package com.game.boy.mobile.pre_launch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import storage.KeyValueStorage
import app.viewmodel.DialogViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PreLaunchViewModel(val iStorage: KeyValueStorage) : DialogViewModel() {

    /**
     * Read once and cached. A missing key counts as a first run because the default is true.
     */
    private val isFirstRun by lazy {
        iStorage.getBoolean("pref_run_first_time", true)
    }

    /**
     * A first run takes invalid and later runs take valid. Both run on the main thread, as they
     * show an ad and start activities.
     */
    fun doCondition(valid: () -> Unit, invalid: () -> Unit): Job =
        viewModelScope.launch(Dispatchers.Main) {
            if (!isFirstRun) {
                valid()
            } else {
                invalid()
            }
        }

    class ViewModelFactory(
        private val iStorage: KeyValueStorage
    ) : ViewModelProvider.Factory {

        /**
         * Always builds PreLaunchViewModel, whatever modelClass asks for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PreLaunchViewModel(iStorage) as T
        }

    }
}
