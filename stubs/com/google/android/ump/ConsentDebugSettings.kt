// Stand-in for the User Messaging Platform consent SDK (not served): consent information is up to date,
// the debug geography and test devices change nothing.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor() {

    object DebugGeography {
        const val DEBUG_GEOGRAPHY_EEA = 1
    }

    class Builder(context: Context) {
        fun setDebugGeography(debugGeography: Int): Builder = this

        fun addTestDeviceHashedId(hashedDeviceId: String): Builder = this

        fun build(): ConsentDebugSettings = ConsentDebugSettings()
    }
}
