/*
 * Supplies the activity's ViewModelStore on demand, reading it at each call rather than capturing
 * it at construction.
 */
package com.game.boy.mobile.feature.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
