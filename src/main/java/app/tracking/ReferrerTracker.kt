/*
 * Reads the Play install referrer once per install and copies its UTM parameters into Firebase
 * Analytics user properties. trackInstallReferrer checks a stored flag and sets it before opening
 * the InstallReferrerClient, so later calls return at once even if this attempt fails or
 * disconnects. The answer arrives asynchronously in the state listener. The listener passes the
 * raw referrer string to the optional callback, parses it, and closes the connection on every
 * path.
 */
package app.tracking

import android.app.Application
import android.net.Uri
import app.reload.getPreferences
import app.reload.logDebug
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * referrerUrlCallback receives the raw referrer string before any parsing, and only when the
 * service answers OK.
 */
class ReferrerTracker(private val app : Application, private val firebaseAnalytics : FirebaseAnalytics, private val referrerUrlCallback : ((String) -> Unit)? = null) {

    /**
     * Built once per tracker; every branch of the listener below ends its connection when done.
     */
    private val referrerClient : InstallReferrerClient = InstallReferrerClient.newBuilder(app).build()

    fun trackInstallReferrer() {
        val preferenceStore = PreferenceStore(app)
        if(preferenceStore.context.getPreferences().getBoolean(PREF_REFERRAL_INFO, false)){
            // already tracked. do nothing here
            return
        }
        // The flag is written before the connection starts, so a failed, refused or disconnected
        // attempt is not tried again on a later call.
        preferenceStore.put( PREF_REFERRAL_INFO, true)

        try {
            referrerClient.startConnection(object : InstallReferrerStateListener{
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // Only OK reads the referrer; any other response code closes the connection
                    // without tracking anything.
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Connection established
                            try {
                                val response = referrerClient.installReferrer
                                val referrerUrl = response.installReferrer
                                logDebug("referrerUrl=$referrerUrl")
                                referrerUrlCallback?.invoke(referrerUrl)

                                // The referrer is itself a query string, so prefixing a URL and
                                // "?" lets Uri split it. For "utm_source=google&utm_medium=cpc",
                                // utm_source reads "google" and utm_medium reads "cpc".
                                val uri = Uri.parse("http://example.com/pro?$referrerUrl")

                                // getQueryParameter returns null for an absent key, so only
                                // parameters present in the referrer become user properties; the
                                // same holds for the four checks below.
                                val utmSource = uri.getQueryParameter("utm_source")
                                if (utmSource != null) {
                                    logDebug("utm_source: $utmSource")
                                    firebaseAnalytics.setUserProperty("Android_utm_source", utmSource)
                                }
                                val utmMedium = uri.getQueryParameter("utm_medium")
                                if (utmMedium != null) {
                                    logDebug("utm_medium: $utmMedium")
                                    firebaseAnalytics.setUserProperty("Android_utm_medium", utmMedium)
                                }
                                val utmTerm = uri.getQueryParameter("utm_term")
                                if (utmTerm != null) {
                                    logDebug("utm_term: $utmTerm")
                                    firebaseAnalytics.setUserProperty("Android_utm_term", utmTerm)
                                }
                                val utmContent = uri.getQueryParameter("utm_content")
                                if (utmContent != null) {
                                    logDebug("utm_content: $utmContent")
                                    firebaseAnalytics.setUserProperty("Android_utm_content", utmContent)
                                }
                                val utmCampaign = uri.getQueryParameter("utm_campaign")
                                if (utmCampaign != null) {
                                    logDebug("utm_campaign: $utmCampaign")
                                    firebaseAnalytics.setUserProperty("Android_utm_campaign", utmCampaign)
                                }

                                // End connection
                                referrerClient?.endConnection()
                            }
                            catch (e: Exception) {
                                // Any failure while reading or parsing is printed, and the
                                // connection is still closed.
                                e.printStackTrace()
                                referrerClient.endConnection()
                            }
                        }
                        else -> referrerClient.endConnection()
                    }
                }

                // No reconnect follows a disconnect; the stored flag already blocks another
                // attempt.
                override fun onInstallReferrerServiceDisconnected() {
                    // end connection
                    referrerClient?.endConnection()
                }
            })
        }
        catch (e: Exception){
            // end connection
            referrerClient?.endConnection()

            // If startConnection itself throws, the connection is closed and the stack trace
            // printed, as in the listener.
            e.printStackTrace()
        }
    }

    companion object{
        /**
         * Preference key of the once-only flag.
         */
        private const val PREF_REFERRAL_INFO = "PREF_REFERRAL_INFO"
    }
}
