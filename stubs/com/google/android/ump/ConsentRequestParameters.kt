// Stand-in for the User Messaging Platform consent SDK (not served): consent information is up to date,
// the request parameters change nothing.
package com.google.android.ump

class ConsentRequestParameters private constructor() {

    class Builder {
        fun setTagForUnderAgeOfConsent(underAgeOfConsent: Boolean): Builder = this

        fun setConsentDebugSettings(debugSettings: ConsentDebugSettings): Builder = this

        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}
