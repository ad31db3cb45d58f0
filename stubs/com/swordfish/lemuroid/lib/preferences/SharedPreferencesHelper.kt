// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): the shared
// preferences the library and the settings screens read and write.
package com.swordfish.lemuroid.lib.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceManager

object SharedPreferencesHelper {

    /** The app's default shared preferences. */
    fun getLegacySharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /** A preference data store over the same preferences, for the settings screens. */
    fun getSharedPreferencesDataStore(context: Context): PreferenceDataStore = SharedPreferencesDataStore(getLegacySharedPreferences(context))

    private class SharedPreferencesDataStore(private val preferences: SharedPreferences) : PreferenceDataStore() {
        override fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
        override fun putStringSet(key: String, values: MutableSet<String>?) =
            preferences.edit().putStringSet(key, values).apply()
        override fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
        override fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
        override fun putFloat(key: String, value: Float) = preferences.edit().putFloat(key, value).apply()
        override fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
        override fun getString(key: String, defValue: String?) = preferences.getString(key, defValue)
        override fun getStringSet(key: String, defValues: MutableSet<String>?) = preferences.getStringSet(key, defValues)
        override fun getInt(key: String, defValue: Int) = preferences.getInt(key, defValue)
        override fun getLong(key: String, defValue: Long) = preferences.getLong(key, defValue)
        override fun getFloat(key: String, defValue: Float) = preferences.getFloat(key, defValue)
        override fun getBoolean(key: String, defValue: Boolean) = preferences.getBoolean(key, defValue)
    }
}
