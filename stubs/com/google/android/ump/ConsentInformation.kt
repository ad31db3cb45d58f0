// Stand-in for the User Messaging Platform consent SDK (not served): consent information is up to date,
// an update succeeds at once and privacy options are not required.
package com.google.android.ump

import android.app.Activity

class ConsentInformation internal constructor() {
    /** Not required here; a test's own call may set it, as for a user where they are required. */
    var privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun canRequestAds(): Boolean = true

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        // Succeeds at once in this stub; the SDK calls back after a network request.
        onSuccess.onConsentInfoUpdateSuccess()
    }

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }
}
