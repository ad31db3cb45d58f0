package fc

import android.content.Context
import androidx.preference.PreferenceManager
import app.ads.BooleanPreferenceLiveData
import gba.game.emulator.metaverse.R
import scheduling.SyncWorkObserver

/**
 * The save-sync state the settings screen shows: the sync work's events and whether sync is on.
 */
class SettingsStore(private val context: Context) {
    fun observeEvent() = SyncWorkObserver(context).events

    fun observeEnabled() = BooleanPreferenceLiveData(
        PreferenceManager.getDefaultSharedPreferences(context),
        context.getString(R.string.pref_key_save_sync_enable),
        false,
    )
}
