/*
 * Copies Firebase Remote Config values into a caller's list of key and default pairs, converting
 * each value to the type its pair already holds. fetchRemoteConfig sets the defaults and the fetch
 * interval. fetchConfigs applies already-active values when an earlier fetch succeeded, adds a
 * realtime update listener and starts fetchAndActivate. onFetchComplete then applies the result,
 * retries once, or falls back to defaults. The application's appState records progress and, while
 * LOADING, blocks overlapping loads; realtime update outcomes are emitted on statusFlow.
 */
package app.tracking

import app.base.BaseApplication
import app.reload.recordError
import co.solvaza.library.objects.MyPair
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

public open class RemoteConfigManager {
    public companion object {
        /**
         * It has no replay, so collectors see only the outcomes emitted after they subscribe.
         */
        private val statusFlow: MutableSharedFlow<Boolean> = MutableSharedFlow<Boolean>()
        /**
         * This is 1800 seconds, and it takes effect only when fetchRemoteConfig is called with
         * cache set to true.
         */
        private val fetchIntervalSeconds: Long
            get() = TimeUnit.MINUTES.toSeconds(30)

        /**
         * The callback gets (true,false,false) when earlier values were applied at the start and
         * (false, activated, true) after a successful fetch. It gets
         * (pastFetchSucceeded,false,false) after a final failure and all false if starting the
         * load throws. It can therefore run twice for one call.
         */
        public fun fetchRemoteConfig(
            firebaseRemoteConfig: FirebaseRemoteConfig,
            configList: List<MyPair<String, Any>>,
            defaultId: Int? = null,
            retry: Boolean,
            cache: Boolean = true,
            result: ((Boolean, Boolean, Boolean) -> Unit)? = null
        ): Unit {
            app.reload.logMessage("reloadConfig")
            val configSettings: FirebaseRemoteConfigSettings = remoteConfigSettings {
                minimumFetchIntervalInSeconds = fetchIntervalSeconds
            }

            // Passing defaultId also decides later whether a failed fetch ends in LOAD_DEFAULT
            // rather than LOAD_FAIL.
            if (defaultId != null) {
                firebaseRemoteConfig.setDefaultsAsync(defaultId)
            }

            // With cache set to false, the instance keeps whatever fetch settings it already had.
            if (cache) {
                firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            }

            // Only exceptions thrown while starting the load land here; failures of the fetch task
            // itself arrive in onFetchComplete.
            try {
                fetchConfigs(firebaseRemoteConfig, configList, result, retry, defaultId != null)
            } catch (e: Exception) {
                e.fillInStackTrace()
                if (result != null) {
                    result(false, false, false)
                }
            }
        }

        private fun fetchConfigs(
            firebaseRemoteConfig: FirebaseRemoteConfig,
            configList: List<MyPair<String, Any>>,
            callback: ((Boolean, Boolean, Boolean) -> Unit)?,
            retry: Boolean,
            hasDefaults: Boolean
        ) {
            // A call made while another load is LOADING returns at once and never invokes its
            // callback.
            if (BaseApplication.instance.appState.value == ConfigLoadState.LOADING) return

            BaseApplication.instance.appState.value = ConfigLoadState.LOADING


            // After an earlier successful fetch, the already-active values apply at once, with
            // zeros and empties keeping the current values, and the fetch below still runs.
            if (firebaseRemoteConfig.info.lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
                applyConfigValues(configList, firebaseRemoteConfig, false)
                BaseApplication.instance.appState.value = ConfigLoadState.LOAD_SUCCESS



                if (callback != null) {
                    callback(true, false, false)
                }
            }

            // A realtime update with changed keys activates the values and then re-applies them
            // with zeroForNull true. true is emitted without waiting for activation, and errors
            // emit false. Emitting runs in an IO coroutine because emit can suspend until
            // collectors take the value.
            firebaseRemoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
                override fun onError(error: FirebaseRemoteConfigException) {
                    CoroutineScope(Dispatchers.IO).launch {
                        statusFlow.emit(false)
                    }
                }

                override fun onUpdate(configUpdate: ConfigUpdate) {
                    if (configUpdate.updatedKeys.isNotEmpty()) {
                        firebaseRemoteConfig.activate().addOnCompleteListener {
                            applyConfigValues(configList, firebaseRemoteConfig, true)
                        }
                        CoroutineScope(Dispatchers.IO).launch {
                            statusFlow.emit(true)
                        }
                    }
                }
            })

            // onFetchComplete handles a failed fetch too, so no failure listener is added.
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener { task: Task<Boolean> ->
                onFetchComplete(retry, firebaseRemoteConfig, configList, callback, hasDefaults, task)
            }
        }

        private fun onFetchComplete(
            retry: Boolean,
            firebaseRemoteConfig: FirebaseRemoteConfig,
            configList: List<MyPair<String, Any>>,
            callback: ((Boolean, Boolean, Boolean) -> Unit)?,
            hasDefaults: Boolean,
            task: Task<Boolean>
        ): Unit {
            if (task.isSuccessful) {
                app.reload.logMessage("Config params updated: ${task.result}")

                // Inside this branch this equals task.result, which is true only when
                // fetchAndActivate activated newly fetched values. Only then may a fetched 0 or
                // empty string overwrite a pair.
                val updated: Boolean = task.isSuccessful && task.result

                BaseApplication.instance.appState.value = ConfigLoadState.LOAD_SUCCESS

                applyConfigValues(
                    configList,
                    firebaseRemoteConfig,
                    updated
                )

                callback?.invoke(false, task.result, task.isSuccessful)

            } else {
                // The fetch is retried at most once, since the nested call passes retry as false;
                // a second failure ends in LOAD_DEFAULT or LOAD_FAIL.
                if (retry) {
                    app.reload.logMessage("Fetch failed, retry!")
                    // Leaves LOADING so the retry is not taken for a load still running.
                    BaseApplication.instance.appState.value = ConfigLoadState.LOAD_FAIL
                    fetchConfigs(firebaseRemoteConfig, configList, callback, false, hasDefaults)
                } else {
                    BaseApplication.instance.appState.value =
                        if (hasDefaults) ConfigLoadState.LOAD_DEFAULT else ConfigLoadState.LOAD_FAIL

                    // With defaults, the pairs take the default-source values and zeros overwrite
                    // them. Without defaults, the pairs stay unchanged and the task exception is
                    // recorded.
                    if (hasDefaults) {
                        applyConfigValues(configList, firebaseRemoteConfig, true)
                    } else {
                        app.reload.logMessage("Fetch failed, Stop!")
                        task.exception?.apply {
                            recordError(this)
                        }
                    }
                    app.reload.logMessage("reloadRemoteConfig lastFetchStatus")

                    if (callback != null) {
                        // The first flag tells whether some earlier fetch had succeeded, meaning
                        // cached remote values are still available.
                        callback(
                            firebaseRemoteConfig.info.lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS,
                            false,
                            false
                        )
                    }
                }
            }
        }

        private fun onFetchFailure(
            hasDefaults: Boolean,
            configList: List<MyPair<String, Any>>,
            firebaseRemoteConfig: FirebaseRemoteConfig,
            callback: ((Boolean, Boolean, Boolean) -> Unit)?,
            exception: Exception
        ): Unit {
            if (hasDefaults) {
                applyConfigValues(configList, firebaseRemoteConfig, true)
            }

            if (callback != null) {
                callback(false, false, false)
            }
            recordError(exception)
        }

        /**
         * Each pair whose key's value comes from the default or remote source is rewritten in
         * place, and the current value's runtime type chooses the conversion; values from other
         * sources leave the pair untouched. With zeroForNull false, a converted 0 or empty string
         * keeps the current value. For example, an Int pair holding 5 stays 5 when the remote
         * value is "0", but becomes 0 when zeroForNull is true.
         */
        private fun applyConfigValues(
            configList: List<MyPair<String, Any>>,
            firebaseRemoteConfig: FirebaseRemoteConfig,
            zeroForNull: Boolean
        ) {
            configList.forEach {
                // The try covers one entry at a time, so a value that fails to convert, such as
                // "abc" for an Int pair, is recorded and the remaining keys still apply.
                try {
                    val rawValue = firebaseRemoteConfig.getValue(it.first)
                    val source = rawValue.source
                    val valueText = rawValue.asString()
                    if (source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT || source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                        it.second = when (it.second) {
                            is Int -> {
                                // Empty text gives 0 whatever zeroForNull is, unlike a parsed 0.
                                if (valueText.isEmpty()) {
                                    0
                                } else {
                                    val valueInt = valueText.toInt()
                                    if (valueInt == 0 && !zeroForNull) {
                                        (it.second as Int)
                                    } else {
                                        valueInt
                                    }
                                }
                            }
                            is String -> {
                                if (valueText.isEmpty() && !zeroForNull) {
                                    it.second as String
                                } else {
                                    valueText
                                }
                            }
                            is Boolean -> {
                                // Booleans have no keep-current rule, so the converted value
                                // replaces the pair.
                                rawValue.asBoolean()
                            }
                            is Double -> {
                                if (valueText.isEmpty()) {
                                    0.0
                                } else {
                                    val valueNumber = rawValue.asDouble()
                                    if (valueNumber == 0.0 && !zeroForNull) {
                                        (it.second as Double)
                                    } else {
                                        valueNumber
                                    }
                                }
                            }
                            is Float -> {
                                if (valueText.isEmpty()) {
                                    0.0f
                                } else {
                                    val valueNumber = valueText.toFloat()
                                    if (valueNumber == 0.0f && !zeroForNull) {
                                        (it.second as Float)
                                    } else {
                                        valueNumber
                                    }
                                }
                            }
                            is Long -> {
                                if (valueText.isEmpty()) {
                                    0L
                                } else {
                                    val valueLong = rawValue.asLong()
                                    if (valueLong == 0L && !zeroForNull) {
                                        (it.second as Long)
                                    } else {
                                        valueLong
                                    }
                                }
                            }
                            else -> {
                                // A value of any other type is replaced by the raw string, so that
                                // pair now holds a String.
                                rawValue.asString()
                            }
                        }


                    }
                } catch (e: Exception) {
                    recordError(e)
                }

            }

        }

        /**
         * Returns the shared mutable flow itself, so holders can both collect outcomes and emit
         * into it.
         */
        public fun getStatusFlow(): MutableSharedFlow<Boolean> {
            return statusFlow
        }
    }
}
