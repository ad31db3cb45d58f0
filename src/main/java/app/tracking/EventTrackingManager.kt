/*
 * Turns ad revenue and app events into analytics calls. The event and revenue methods run their
 * work in coroutines launched on Dispatchers.IO, so they return at once. Revenue from a Google
 * Mobile Ads AdValue or an AppLovin MaxAd is added to a float cached under REVENUE_CACHE. It is
 * sent to Firebase only when the running total reaches revenueThreshold, and then the cache is
 * reset to zero. TrackingEvent objects go to Firebase, to an optional Facebook logger and to
 * AppsFlyer.
 */
package app.tracking

import android.app.Application
import android.os.Bundle
import app.base.BaseApplication
import app.billing2.AdRevenueOtherCurrencyEvent
import app.reload.getPreferences
import app.reload.logDebug
import com.applovin.mediation.MaxAd
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdValue
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class BaseEventTrackingManager(
    val app: Application,
    val firebaseAnalytics: FirebaseAnalytics,
    val facebookAnalytics: AppEventsLogger?,
    val allowLogEvent: Boolean
) {

    /**
     * Lazy, so the PreferenceStore is built only on the first revenue call, which writes
     * REVENUE_CACHE through it.
     */
    val settingsStore by lazy { PreferenceStore(app) }
    /**
     * Measured in currency units, not micros, and public and mutable, so the trigger point can
     * change at runtime.
     */
    var revenueThreshold: Float = 0.01F

    companion object {
        /**
         * Stays null until initialize or setInstance runs, so callers of getInstance must handle
         * null.
         */
        private var instance: BaseEventTrackingManager? = null
        fun getInstance(): BaseEventTrackingManager? = instance

        fun initialize(
            app: Application,
            firebaseAnalytics: FirebaseAnalytics,
            facebookAnalytics: AppEventsLogger?,
            allowLogEvent: Boolean
        ) {
            setInstance(
                BaseEventTrackingManager(
                    app, firebaseAnalytics,
                    facebookAnalytics,
                    allowLogEvent
                )
            )
        }

        fun setInstance(eventTrackingManager: BaseEventTrackingManager) {
            instance = eventTrackingManager
        }
    }

    fun analyzeCustomEventRevenue(value: AdValue?, eventName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            value?.let {
                val prefs = settingsStore.context.getPreferences()
                // Converts micros to units. With an empty cache, 4000 micros gives 0.004, which is
                // below the default 0.01 and is stored. A later 7000 micros gives 0.007 + 0.004 =
                // 0.011, which is logged as one event, and then the cache is cleared.
                var valueMicros = value.valueMicros.toFloat() / 1000000
                var currentCache = prefs.getFloat("REVENUE_CACHE", 0F)
                valueMicros += currentCache
                if (valueMicros >= revenueThreshold) {
                    logCustomEventRevenue(
                        eventName,
                        valueMicros,
                        value.currencyCode)
                    settingsStore.put("REVENUE_CACHE", 0F)
                } else {
                    settingsStore.put("REVENUE_CACHE", valueMicros)
                }
            }
        }
    }

    private fun logCustomEventRevenue(eventName: String, value: Float, currency: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // USD goes straight to Firebase regardless of allowLogEvent. Other currencies are
            // wrapped in AdRevenueOtherCurrencyEvent and routed through logEvent, so they depend
            // on allowLogEvent and fan out like any other event.
            if (currency == "USD") {
                val bundle = Bundle()
                bundle.putString("currency", currency)
                bundle.putDouble("value", value.toDouble())
                firebaseAnalytics.logEvent(eventName, bundle)
            } else {
                logEvent(AdRevenueOtherCurrencyEvent(currency, value))
            }
        }
    }

    fun analyzeCustomEventRevenueForApplovin(ad: MaxAd?, eventName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            ad?.let {
                // Follows the same accumulation as analyzeCustomEventRevenue, but MaxAd revenue is
                // already a Double in units; the total is written back to the Float cache with
                // toFloat.
                var value = 0.0
                value += ad.revenue
                // Adds revenue cached below the threshold and not yet logged.
                value += settingsStore.context.getPreferences().getFloat("REVENUE_CACHE", 0F)
                if (value >= revenueThreshold) {
                    logCustomEventRevenueForApplovin(ad, value, eventName)
                    settingsStore.put("REVENUE_CACHE", 0F)
                } else {
                    settingsStore.put("REVENUE_CACHE", value.toFloat())

                }
            }
        }
    }

    private fun logCustomEventRevenueForApplovin(ad: MaxAd, value: Double, eventName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // Currency is fixed to USD for every AppLovin event.
            val impressionParameters = Bundle().apply {
                putString("ad_platform", "appLovin")
                putString("ad_source", ad.networkName)
                putString("ad_format", ad.format.label)
                putString("ad_unit_name", ad.adUnitId)
                putDouble("value", value)
                putString(
                    "currency",
                    "USD"
                )
            }

            firebaseAnalytics.logEvent(eventName, impressionParameters)
        }
    }

    fun logEvent(event: TrackingEvent) {
        CoroutineScope(Dispatchers.IO).launch {
            // When allowLogEvent is false, the event is dropped entirely.
            if (allowLogEvent) {
                // The same pairs fill a Firebase ParametersBuilder and a string Bundle for
                // Facebook; the Bundle is skipped when facebookAnalytics is null.
                val paramsFb = ParametersBuilder()
                event.eventParam.forEach {
                    logDebug("firebase ${event.eventType} - ${it.key} - ${it.value}")
                    paramsFb.param(it.key, it.value)
                }
                firebaseAnalytics.logEvent(event.eventType, paramsFb.bundle)
                facebookAnalytics?.let {
                    val bundleFb = Bundle()
                    event.eventParam.forEach {
                        logDebug("facebook ${event.eventType} - ${it.key} - ${it.value}")
                        bundleFb.putString(it.key, it.value)
                    }
                    facebookAnalytics.logEvent(event.eventType, bundleFb)
                }
                // AppsFlyer gets the raw eventParam map, but only after BaseApplication reports
                // initialization; events logged before that never reach it.
                if (BaseApplication.isAppInitialized) {
                    AppsFlyerLib.getInstance().logEvent(
                        app.applicationContext,
                        event.eventType, event.eventParam
                    )
                }
            }
        }
    }

    fun setCurrentAppVersion(currentAppVersion: String) {
        logDebug("current_app_version: $currentAppVersion")
        firebaseAnalytics.setUserProperty("current_app_version", currentAppVersion)
    }

    fun setUserSegmentName(userSegmentName: String) {
        logDebug("user_segment_name: $userSegmentName")
        firebaseAnalytics.setUserProperty("user_segment_name", userSegmentName)
    }


    fun setUserId(userId: String) {
        firebaseAnalytics.setUserId(userId)
    }
}
