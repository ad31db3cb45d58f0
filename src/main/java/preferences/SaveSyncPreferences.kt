package preferences

import android.app.Activity
import android.content.Intent
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import app.tracking.BillingViewModel
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import com.swordfish.lemuroid.lib.savesync.SaveSyncManager
import gba.game.emulator.metaverse.R

/**
 * The save-sync entry of a preference screen: it opens the sync provider's settings, and is
 * enabled only while the provider supports sync and no sync runs.
 */
class SaveSyncPreferences(
    private val saveSyncManager: SaveSyncManager,
    private val billingViewModel: BillingViewModel,
    private val retrogradeDb: RetrogradeDatabase,
) {
    fun bind(screen: PreferenceScreen) {
        val context = screen.context
        screen.addPreference(
            Preference(context).apply {
                key = context.getString(R.string.pref_key_open_save_sync_settings)
                title = context.getString(R.string.settings_save_sync_configure, saveSyncManager.providerName)
                summary = saveSyncManager.signedInDescription
            },
        )
    }

    /** True when the click was the save-sync entry's. */
    fun handleClick(activity: Activity?, preference: Preference): Boolean {
        val settingsActivity = saveSyncManager.saveSyncSettingsActivityClass
        if (activity == null || settingsActivity == null ||
            preference.key != activity.getString(R.string.pref_key_open_save_sync_settings)
        ) {
            return false
        }
        activity.startActivity(Intent(activity, settingsActivity))
        return true
    }

    fun updateVisibility(screen: PreferenceScreen, syncing: Boolean) {
        for (i in 0 until screen.preferenceCount) {
            screen.getPreference(i).isEnabled = saveSyncManager.supportsSync && !syncing
        }
    }
}
