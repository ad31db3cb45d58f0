// Replacement for Firebase Remote Config (firebase-config is not served): keeps the defaults set from an XML
// resource (<defaultsMap> entries) or a map and answers the typed getters from them. There is no server, so a
// fetch completes successfully without new values, as a client that got nothing new does.
package com.google.firebase.remoteconfig

import android.content.Context
import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseRemoteConfig private constructor(private val context: Context) {

    private val defaults = HashMap<String, String>()

    val info = FirebaseRemoteConfigInfo()

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = context.resources.getXml(resourceId)
        try {
            var key: String? = null
            var value: String? = null
            var tag: String? = null
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlResourceParser.START_TAG -> tag = parser.name
                    XmlResourceParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") value = parser.text
                    XmlResourceParser.END_TAG -> {
                        if (parser.name == "entry" && key != null) defaults[key] = value ?: ""
                        if (parser.name == "entry") { key = null; value = null }
                        tag = null
                    }
                }
            }
        } finally {
            parser.close()
        }
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        return Tasks.forResult(null)
    }

    /** The fetch interval has no effect here, since nothing is fetched from a server. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /** Without a server no update is ever pushed, so the listener is never called. */
    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {}

    fun fetch(): Task<Void?> {
        // Marked successful without any server call, unlike the SDK, where a fetch may fail or be
        // throttled.
        info.lastFetchStatus = LAST_FETCH_STATUS_SUCCESS
        return Tasks.forResult(null)
    }

    /** Nothing was fetched, so activation changes no value: the task's result is false. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    /**
     * Always false here, since nothing is fetched; the SDK gives true when fetched values were
     * activated.
     */
    fun fetchAndActivate(): Task<Boolean> {
        fetch()
        return activate()
    }

    fun getValue(key: String): FirebaseRemoteConfigValue {
        val value = defaults[key]
        return if (value != null) FirebaseRemoteConfigValue(value, VALUE_SOURCE_DEFAULT)
        else FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
    }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2
        const val LAST_FETCH_STATUS_SUCCESS = -1
        const val LAST_FETCH_STATUS_NO_FETCH_YET = 0

        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig =
            instance ?: FirebaseRemoteConfig(FirebaseApp.getInstance().applicationContext).also { instance = it }
    }
}

class FirebaseRemoteConfigInfo {
    var lastFetchStatus: Int = FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET
        internal set
}

/** A value as a string plus where it came from; the typed forms parse it. */
class FirebaseRemoteConfigValue(private val value: String, val source: Int) {
    fun asString(): String = value

    fun asBoolean(): Boolean = when {
        source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> false
        value.lowercase() in TRUE_VALUES -> true
        value.lowercase() in FALSE_VALUES -> false
        else -> throw IllegalArgumentException("[Value: $value] cannot be converted to a boolean.")
    }

    fun asLong(): Long = if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) 0L else value.trim().toLong()

    fun asDouble(): Double = if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) 0.0 else value.trim().toDouble()

    private companion object {
        val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        val FALSE_VALUES = setOf("0", "false", "f", "no", "n", "off", "")
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)

    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigException(message: String) : com.google.firebase.FirebaseException(message)
