package app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.fredporciuncula.flow.preferences.FlowSharedPreferences
import com.swordfish.lemuroid.lib.storage.cache.CacheCleaner
import gba.game.emulator.metaverse.R
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Reads the user's saved settings
 * on demand. Every accessor is `suspend` and runs the underlying
 * preference read on [Dispatchers.IO], so callers can safely invoke them
 * from coroutine scopes that would otherwise dip into the main thread.
 */
class SettingsManager(
    @JvmField val context: Context,

    sharedPreferences: SharedPreferences,
    
) {
    
    /**
     * Created on first access, so the wrapper is built only when a setting is first read.
     */
    val preferenceStore: FlowSharedPreferences by lazy{ FlowSharedPreferences(sharedPreferences) }

    // ------------------------------------------------------------------
    // Core settings
    // ------------------------------------------------------------------

    /**
     * Whether games may be loaded directly. Defaults to true.
     */
    suspend fun getAllowDirectGameLoad(): Boolean = readBoolean(
        prefKey = R.string.pref_key_allow_direct_game_load,
        default = true
    )

    /**
     * Whether autosave is enabled. Defaults to true.
     */
    suspend fun getAutosave(): Boolean = readBoolean(
        prefKey = R.string.pref_key_autosave,
        default = true
    )

    /**
     * Whether saves are synchronized automatically. Off by default.
     */
    suspend fun getSaveSyncAuto(): Boolean = readBoolean(
        prefKey = R.string.pref_key_save_sync_auto,
        default = false
    )

    // ------------------------------------------------------------------
    // Cache / storage
    // ------------------------------------------------------------------

    /**
     * Maximum cache size, persisted as a `String`.
     *
     * Defaults to the cache cleaner's default limit.
     */
    suspend fun getMaxCacheSize(): String = readString(
        prefKey = R.string.pref_key_max_cache_size,
        default = CacheCleaner.getDefaultCacheLimit().toString()
    )

    // ------------------------------------------------------------------
    // Controls
    // ------------------------------------------------------------------

    /**
     * Whether rumble events should be forwarded to the device's vibrator.
     * Off by default.
     */
    suspend fun getEnableDeviceRumble(): Boolean = readBoolean(
        prefKey = R.string.pref_key_enable_device_rumble,
        default = false
    )

    /**
     * Whether rumble is enabled. Off by default.
     */
    suspend fun getEnableRumble(): Boolean = readBoolean(
        prefKey = R.string.pref_key_enable_rumble,
        default = false
    )

    /**
     * The stored value is an integer index in tenths: the 0.6 default is stored as 6, and a stored
     * 8 reads back as 0.8.
     */
    suspend fun getTiltSensitivity(): Float {
        val sensitivity = 10
        return readFloat(
            prefKey = R.string.pref_key_tilt_sensitivity_index,
            default = 0.6f,
            sensitivity = sensitivity
        )
    }

    // ------------------------------------------------------------------
    // Emulation
    // ------------------------------------------------------------------

    /**
     * Whether the legacy HD mode is enabled. Off by default.
     */
    suspend fun getLegacyHdMode(): Boolean = readBoolean(
        prefKey = R.string.pref_key_legacy_hd_mode,
        default = false
    )

    /**
     * Whether HD mode is enabled. Off by default.
     */
    suspend fun getHdMode(): Boolean = readBoolean(
        prefKey = R.string.pref_key_hd_mode,
        default = false
    )

    /**
     * Whether low-latency audio should be requested. Off by default.
     */
    suspend fun getLowLatencyAudio(): Boolean = readBoolean(
        prefKey = R.string.pref_key_low_latency_audio,
        default = false
    )

    /**
     * Identifier of the shader currently selected for game rendering.
     * Defaults to whatever shader is listed first in
     * `R.array.pref_key_shader_filter_values`.
     */
    suspend fun getShaderFilter(): String {
        // The default follows the order of the resource array; first() throws
        // NoSuchElementException if that array is empty.
        val default = context.resources
            .getStringArray(R.array.pref_key_shader_filter_values)
            .first()
        return readString(
            prefKey = R.string.pref_key_shader_filter,
            default = default
        )
    }

    // ------------------------------------------------------------------
    // Haptic feedback
    // ------------------------------------------------------------------

    /**
     * Haptic feedback mode for on-screen controls. Defaults to `press`.
     */
    suspend fun getHapticFeedbackMode(): String = readString(
        prefKey = R.string.pref_key_haptic_feedback_mode,
        default = "press"
    )

    // ------------------------------------------------------------------
    // Remote save sync
    // ------------------------------------------------------------------

    /** Whether save sync is enabled. Off by default. */
    suspend fun getSaveSyncEnabled(): Boolean = readBoolean(
        prefKey = R.string.pref_key_save_sync_enable,
        default = false
    )

    /**
     * The set of cores selected for save sync. Empty by default.
     */
    suspend fun getSaveSyncCores(): Set<String> = readStringSet(
        prefKey = R.string.pref_key_save_sync_cores,
        default = emptySet()
    )

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    suspend fun readBoolean(
        @StringRes prefKey: Int,
        default: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        val key = getStringById(prefKey)
        val prefStore = preferenceStore.getBoolean(key, default)
        val prefFlow = prefStore.asFlow()

        // Only the first emitted value is taken, so the call returns the current setting once
        // instead of following later changes.
        prefFlow.first()
    }

    suspend fun readString(
        @StringRes prefKey: Int,
        default: String
    ): String = withContext(Dispatchers.IO) {
        val key = getStringById(prefKey)
        // Same one-shot read as readBoolean, applied to a string preference.
        val prefFlow = preferenceStore.getString(key, default).asFlow()
        prefFlow.first()
    }

    suspend fun readStringSet(
        @StringRes prefKey: Int,
        default: Set<String>
    ): Set<String> = withContext(Dispatchers.IO) {
        val key = getStringById(prefKey)
        // Same one-shot read, applied to a string-set preference.
        val prefFlow = preferenceStore.getStringSet(key, default).asFlow()
        prefFlow.first()
    }

    /**
     * Reads an integer slider preference and maps it to a float by dividing
     * by [sensitivity]; the default is stored scaled the same way.
     */
    suspend fun readFloat(
        @StringRes prefKey: Int,
        sensitivity: Int,
        default: Float
    ): Float = withContext(Dispatchers.IO) {
        val key = getStringById(prefKey)
        // The float default is converted to the stored integer form first: 0.6f with sensitivity
        // 10 becomes 6.
        val prefStore = preferenceStore.getInt(key, scaleToInt(default, sensitivity)) 
        // Each stored index is scaled back to a float: 7 with sensitivity 10 gives 0.7.
        val prefFlow = prefStore.asFlow().map { indexToFloat(it, sensitivity) }
        prefFlow.first()
    }

    /**
     * Rounds to the nearest integer, with halves rounded up: 0.25f with 10 ticks is 2.5 and
     * becomes 3. roundToInt throws IllegalArgumentException on NaN.
     */
    fun scaleToInt(value: Float, ticks: Int): Int = (value * ticks).roundToInt()

    /**
     * Converts to float before dividing to avoid integer division: index 3 with 10 ticks gives
     * 0.3, not 0. Zero ticks gives infinity, or NaN for index 0.
     */
    fun indexToFloat(index: Int, ticks: Int): Float = index.toFloat() / ticks

    /**
     * Preference keys are string resources, so each key is resolved through this context.
     */
    fun getStringById(@StringRes id: Int): String = context.getString(id)
}
