/*
 * String preference LiveData; orEmpty turns a null from getString into an empty string.
 */
package app.ads

import android.content.SharedPreferences

class PreferenceProperty(
    sharedPrefs: SharedPreferences,
    key: String,
    defValue : String
) : PreferenceLiveData<String>(sharedPrefs, key, defValue) {
    override fun readValue(key: String, defValue: String) = prefs.getString(key, defValue).orEmpty()
}
