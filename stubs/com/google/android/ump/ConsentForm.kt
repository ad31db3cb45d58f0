// Stand-in for the User Messaging Platform consent SDK (not served): consent information is up to date,
// no form is ever shown.
package com.google.android.ump

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}
