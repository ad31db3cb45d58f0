// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the core options the
// user set, handed to the core when a game starts.
package com.swordfish.lemuroid.lib.core

import android.content.SharedPreferences
import com.swordfish.lemuroid.lib.library.SystemCoreConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class CoreVariable(val key: String, val value: String)

/**
 * An option of a core is stored as the preference "cd_<core name>_<option key>".
 */
class CoreVariablesManager(private val sharedPreferences: SharedPreferences) {

    suspend fun getOptionsForCore(systemCoreConfig: SystemCoreConfig): List<CoreVariable> = withContext(Dispatchers.IO) {
        val prefix = "cd_${systemCoreConfig.coreID.coreName}_"
        sharedPreferences.all
            .filter { (key, value) -> key.startsWith(prefix) && value is String }
            .map { (key, value) -> CoreVariable(key.removePrefix(prefix), value as String) }
    }
}
