// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): which core runs each
// system.
package com.swordfish.lemuroid.lib.core

import android.content.SharedPreferences
import com.swordfish.lemuroid.lib.library.GameSystem
import com.swordfish.lemuroid.lib.library.SystemCoreConfig

/**
 * The core chosen for a system is stored as the preference "pref_key_core_selection_<system>"
 * holding the core name; without one, the system's first core runs it.
 */
class CoresSelection(private val sharedPreferences: SharedPreferences) {

    fun getCoreConfigForSystem(system: GameSystem): SystemCoreConfig {
        val coreName = sharedPreferences.getString("pref_key_core_selection_${system.id.dbname}", null)
        return system.systemCoreConfigs.firstOrNull { it.coreID.coreName == coreName } ?: system.systemCoreConfigs.first()
    }
}
