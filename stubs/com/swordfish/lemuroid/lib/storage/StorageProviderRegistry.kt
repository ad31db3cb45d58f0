// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): gathers the ROM files
// of every storage the library indexes.
package com.swordfish.lemuroid.lib.storage

import android.content.Context
import android.net.Uri
import com.swordfish.lemuroid.lib.preferences.SharedPreferencesHelper
import com.swordfish.lemuroid.lib.storage.local.LocalStorageProvider
import com.swordfish.lemuroid.lib.storage.local.StorageAccessFrameworkProvider
import gba.game.emulator.metaverse.R
import java.io.File

class StorageProviderRegistry(
    private val context: Context,
    private val localProvider: LocalStorageProvider,
    private val safProvider: StorageAccessFrameworkProvider,
) {
    /**
     * The app's own ROM directory, plus the chosen folder when one is set (the folder preference
     * holds its URI).
     */
    fun listFiles(): Sequence<File> {
        val folder = SharedPreferencesHelper.getLegacySharedPreferences(context)
            .getString(context.getString(R.string.pref_key_extenral_folder), null)
        val chosen = if (folder.isNullOrEmpty()) emptySequence() else safProvider.listFiles(Uri.parse(folder))
        return localProvider.listFiles() + chosen
    }
}
