/*
 * LiveData that mirrors one SharedPreferences key, with subclasses supplying readValue. onActive
 * loads the current value and registers the listener, which re-reads the key on each change until
 * onInactive unregisters it.
 */
package app.ads

import android.content.SharedPreferences

import androidx.lifecycle.LiveData

abstract class PreferenceLiveData<T>(
    private val sharedPrefs: SharedPreferences,
    private val key: String,
    private val defValue : T
): LiveData<T>() {

    val prefs: SharedPreferences get() = sharedPrefs

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == this.key) {
            value = readValue(key, defValue)
        }
    }

    abstract fun readValue(key: String, defValue: T): T

    override fun onActive() {
        super.onActive()
        // A null default skips readValue and sets the value to null.
        value = defValue?.let { readValue(key, it) }
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onInactive()
    }
}
