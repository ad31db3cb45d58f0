/*
 * Observable boolean preference that reads its key with getBoolean and falls back to the given
 * default.
 */
package app.ads

import android.content.SharedPreferences

class BooleanPreferenceLiveData(
    sharedPrefs: SharedPreferences,
    key: String,
    defValue: Boolean
): PreferenceLiveData<Boolean>(sharedPrefs, key,  defValue) {
    override fun readValue(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)
}
