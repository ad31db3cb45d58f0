package storage

import android.content.SharedPreferences
import app.base.BaseApplication
import app.reload.getPreferences

/**
 * The app's key-value preferences (the package-named SharedPreferences file). Built by Koin once
 * BaseApplication.instance is set; every write is applied asynchronously.
 */
class KeyValueStorage {
    private val preferences: SharedPreferences by lazy { BaseApplication.instance.getPreferences() }

    fun sharedPreferences(): SharedPreferences = preferences

    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getLong(key: String, default: Long): Long = preferences.getLong(key, default)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()
}
