package app.tracking

import android.content.Context
import android.content.SharedPreferences
import app.billing2.PurchaseInfo
import com.google.gson.Gson

/**
 * Typed access to the app's default preferences file, the same one Context.getPreferences() opens.
 */
class PreferenceStore(val context: Context) {

    /**
     * Each access asks the context again. Every store built on one context names the same file, so
     * they all share its keys.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /** Stores a Boolean, Int, Long, Float or String; any other value is stored as its string form. */
    fun put(key: String, value: Any) {
        // The inner apply only groups the edits. The trailing apply() is the editor's, which saves
        // in the background and returns at once.
        preferences.edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    /** Reads the value stored under key as the type of defaultValue. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, defaultValue: T): T = preferences.run {
        // The typed getters throw ClassCastException when the key holds a value stored under
        // another type. The default's type must match what put stored.
        when (defaultValue) {
            is Boolean -> getBoolean(key, defaultValue)
            is Int -> getInt(key, defaultValue)
            is Long -> getLong(key, defaultValue)
            is Float -> getFloat(key, defaultValue)
            else -> getString(key, defaultValue.toString())
        }
    } as T

    fun <T : Any> getValue(key: String, defaultValue: T): T = get(key, defaultValue)

    fun putValue(key: String, value: Any) = put(key, value)

    fun putString(key: String, value: String) = put(key, value)

    fun getPreferenceContext(): Context = context

    /** The purchase saved by savePurchaseInfo; an empty one when none is saved. */
    fun getPurchaseInfo(): PurchaseInfo =
        Gson().fromJson(get(KEY_PURCHASE_INFO, ""), PurchaseInfo::class.java) ?: PurchaseInfo()

    /**
     * Saved as a JSON string under the key that getPurchaseInfo reads back.
     */
    fun savePurchaseInfo(info: PurchaseInfo) = put(KEY_PURCHASE_INFO, Gson().toJson(info))

    fun setRemoteConfigFetched(fetched: Boolean) = put(KEY_REMOTE_CONFIG_FETCHED, fetched)

    /** The splash wait is skipped once remote config has been fetched on an earlier launch. */
    fun shouldSkipSplash(): Boolean = get(KEY_REMOTE_CONFIG_FETCHED, false)

    /**
     * These strings are the keys on disk. Renaming one makes values saved earlier unreadable.
     */
    private companion object {
        const val KEY_REMOTE_CONFIG_FETCHED = "REMOTE_CONFIG_FETCHED"
        const val KEY_PURCHASE_INFO = "PREF_PURCHASE_INFO"
    }
}
