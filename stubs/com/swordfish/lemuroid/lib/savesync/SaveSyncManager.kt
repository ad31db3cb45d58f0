// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): what the save-sync
// screens ask of a save-sync provider.
package com.swordfish.lemuroid.lib.savesync

import android.app.Activity

interface SaveSyncManager {
    fun isSupported(): Boolean
    val saveSyncSettingsActivityClass: Class<out Activity>?
    val providerName: String
    val signedInDescription: String
    val savesDescription: String
    val refreshDescription: String
    val supportsSync: Boolean
    suspend fun sync()
}
