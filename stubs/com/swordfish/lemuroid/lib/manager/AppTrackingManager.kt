// Stand-in for the emulator library com.swordfish.lemuroid.lib (never published): sends the app's
// tracking events to Firebase Analytics.
package com.swordfish.lemuroid.lib.manager

import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

class AppTrackingManager private constructor() {

    /**
     * Logs the event with its parameters as strings. Before Firebase is initialised there is no
     * analytics instance, and the event is dropped.
     */
    fun trackEvent(eventType: String, eventParam: Map<String, String>) {
        val params = Bundle().apply { eventParam.forEach { (key, value) -> putString(key, value) } }
        try {
            Firebase.analytics.logEvent(eventType, params)
        } catch (e: IllegalStateException) {
            return
        }
    }

    companion object {
        private val instance = AppTrackingManager()

        fun getInstance(): AppTrackingManager = instance
    }
}
