/*
 * Builds the save sync settings screen from an empty preference resource and hands building, click
 * handling and visibility of its entries to a SaveSyncPreferences helper. The order in
 * onCreatePreferences matters: the data store is set first, the helper is created next, and then
 * the resource is inflated and bound. On each resume the entries are hidden, then shown or hidden
 * again as status events arrive.
 */
package com.game.boy.mobile.feature.setttings.save_sync

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.tracking.BillingViewModel
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.preferences.SharedPreferencesHelper
import com.swordfish.lemuroid.lib.savesync.SaveSyncManager
import com.swordfish.lemuroid.lib.storage.DirectoriesManager
import gba.game.emulator.metaverse.R
import org.koin.android.ext.android.inject
import preferences.SaveSyncPreferences
import sync.SaveSyncStatusViewModel

class SaveSyncFragment : PreferenceFragmentCompat() {

    private val directoriesManager by inject<DirectoriesManager>()

    private val saveSyncManager by inject<SaveSyncManager>()

    private val cloudRepository by inject<BillingViewModel>()

    private val retrogradeDatabase by inject<RetrogradeDatabase>()

    /**
     * Assigned in onCreatePreferences, which PreferenceFragmentCompat runs from onCreate, so it is
     * set before onResume or any click reaches it.
     */
    private lateinit var saveSyncPreferences: SaveSyncPreferences

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // The helper sees the click first, and the default handling runs only when the helper
        // returns false.
        return saveSyncPreferences.handleClick(activity, preference) || super.onPreferenceTreeClick(
            preference
        )
    }

    override fun onResume() {
        super.onResume()
        // Entries stay hidden until the first status event says otherwise.
        saveSyncPreferences.updateVisibility(preferenceScreen, false)
        // Each resume creates a new status view model, and every emitted status's
        // content.isVisible flag sets the visibility of the entries.
        SaveSyncStatusViewModel(requireContext()).statusEvents().observe(this) {
            saveSyncPreferences.updateVisibility(
                preferenceScreen,
                it.content.isVisible
            )
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must come before setPreferencesFromResource so that the inflated preferences read
        // and write through this store.
        preferenceManager.preferenceDataStore =
            SharedPreferencesHelper.getSharedPreferencesDataStore(requireContext())

        saveSyncPreferences = SaveSyncPreferences(
            saveSyncManager,
            cloudRepository,
            retrogradeDatabase,
        )

        // The resource holds no entries; all of them come from bind on the next step.
        setPreferencesFromResource(R.xml.empty_preference_screen, rootKey)

        saveSyncPreferences.bind(preferenceScreen)
    }
}
