/*
 * Wraps the Adjust SDK behind one process-wide instance. initialize builds the manager, stores it
 * and starts the SDK, and callers then reach it through getInstance. Each logging method maps a
 * generic TrackingEvent name to an Adjust event token through the eventAdjust table, then does its
 * work on a new IO coroutine. Plain events and ad revenue are sent only when an app token is
 * present and logging is allowed. Events whose name has no mapped token are never sent as events.
 */
package app.tracking

import android.app.Application
import android.util.Log
import app.common.SdkSignature
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustPlayStoreSubscription
import com.adjust.sdk.LogLevel
import com.applovin.mediation.MaxAd
import com.google.android.gms.ads.AdValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdjustEventTrackingManager(
    private val app: Application,
    val appToken: String?,
    val allowLogEvent: Boolean,
    private val eventAdjust: HashMap<String, String>?,
    val environment: String,
    val sdkSignature: SdkSignature?
) {


    // Tạo Singleton Instance
    companion object {
        /**
         * Stays null until initialize or setInstance runs, so every static entry point does
         * nothing before then.
         */
        private var instance: AdjustEventTrackingManager? = null
        /**
         * Overwrites names that are already mapped. It does nothing when no instance exists or the
         * instance was built with a null table.
         */
        fun putAllParams(event: HashMap<String, String>) {
            event.forEach {
                getInstance()?.eventAdjust?.put(it.key, it.value)
            }
        }

        fun getInstance(): AdjustEventTrackingManager? {
            return instance
        }

        fun setInstance(instance: AdjustEventTrackingManager?) {
            this.instance = instance
        }

        /**
         * Replaces any earlier instance and then starts the SDK. A manager that cannot track is
         * still stored, so later calls reach it but skip every send gated by canTrack.
         */
        fun initialize(
            app: Application,
            appToken: String?,
            allowLogEvent: Boolean,
            eventAdjust: HashMap<String, String>?,
            environment: String,
            sdkSignature: SdkSignature?
        ) {
            setInstance(
                AdjustEventTrackingManager(
                    app, appToken, allowLogEvent, eventAdjust, environment, sdkSignature
                )
            )
            getInstance()?.initAdjust()

        }
    }

    /**
     * The PreferenceStore is built only when value is first read.
     */
    val sdkHolder = lazy {
        PreferenceStore(app)
    }

    /**
     * Both conditions must hold: a null or empty token disables tracking even when allowLogEvent
     * is true.
     */
    private fun canTrack(): Boolean {
        return !appToken.isNullOrEmpty() && allowLogEvent
    }

    /**
     * Returns null for names missing from the table, or when the table itself is null. Callers
     * treat null and empty as "do not send".
     */
    private fun mapEventName(eventName: String): String? {
        return eventAdjust?.get(eventName)
    }

    /**
     * Skips SDK setup entirely when tracking is disabled, so Adjust.onCreate is never called in
     * that case.
     */
    private fun initAdjust() {
        if (!canTrack()) {
            return
        }
        val adjustConfig = AdjustConfig(app, appToken, environment)
        adjustConfig.setPreinstallTrackingEnabled(true);
        adjustConfig.setLogLevel(LogLevel.VERBOSE)


        // Set app secret
        sdkSignature?.let {
            adjustConfig.setAppSecret(it.secretId, it.info1, it.info2, it.info3, it.info4)
        }

        // Khởi tạo SDK
        Adjust.onCreate(adjustConfig)
    }

    /**
     * The Adjust event is built even when the token is null, but it is sent only when tracking is
     * enabled and a token was mapped. Event parameters go out as partner parameters.
     */
    fun logEvent(event: TrackingEvent) {
        CoroutineScope(Dispatchers.IO).launch {
            val tokenEvent = mapEventName(event.eventType)
            val adjustEvent = AdjustEvent(tokenEvent)
            adjustEvent.partnerParameters = event.eventParam
            if (canTrack() && !tokenEvent.isNullOrEmpty())  {

                Adjust.trackEvent(adjustEvent)
                Log.d("Adjust","${event.eventType} | ${adjustEvent.eventToken}")
            }

        }
    }

    /**
     * Unlike logEvent, this sends parameters as callback parameters. Purchase data is attached
     * when there is an order id or a price. A lifetime purchase puts price and currency on the
     * event as revenue. Any other purchase is sent as a Play Store subscription in a separate
     * call, and that call does not check canTrack. A missing price counts as 0.0, so an order id
     * alone yields revenue 0.0.
     */
    fun logEventPayment(event: TrackingEvent, isLifeTime: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            val tokenEvent = mapEventName(event.eventType)
            val adjustEvent = AdjustEvent(tokenEvent)
            adjustEvent.callbackParameters = event.eventParam

            if (!event.orderId.isNullOrEmpty() || event.price != null) {
                // track GPS


                val price = event.price ?: 0.0
                adjustEvent.orderId = event.orderId
                if (isLifeTime) {
                    adjustEvent.currency = event.currency

                    adjustEvent.revenue = price
                    Log.i(
                        "adjust-event",
                        "lifetime: sku = ${event.sku} | price = ${event.price} | orderId = ${event.orderId}"
                    )
                } else {
                    // Any fractional part is dropped before the value is passed as the
                    // subscription amount; 4990000.0 becomes 4990000.
                    val amountMicros = price.toLong()
                    val purchase = AdjustPlayStoreSubscription(
                        amountMicros,
                        event.currency,
                        event.sku,
                        event.orderId,
                        event.signature,
                        event.purchaseToken
                    )
                    // A missing purchase time is sent as 0.
                    purchase.purchaseTime = event.purchaseTime ?: 0
                    Adjust.trackPlayStoreSubscription(purchase)


                    Log.i(
                        "adjust-event",
                        "purchase: sku = ${event.sku} | price = ${event.price} | orderId = ${event.orderId}"
                    )
                }
            }

            // The token event still follows a subscription, so one payment can produce both a
            // subscription record and an event.
            if (canTrack() && !tokenEvent.isNullOrEmpty()) {

                Adjust.trackEvent(adjustEvent)
                Log.d("Adjust","${event.eventType} | ${adjustEvent.eventToken}")
            }

        }
    }

    /**
     * AdMob reports micros, so the value is divided by one million: 1500000 micros becomes 1.5 in
     * the given currency.
     */
    fun trackAdRevenue(value: AdValue?) {
        CoroutineScope(Dispatchers.IO).launch {

            if (canTrack() && value != null) {
                val adRevenue =
                    AdjustAdRevenue(AdjustConfig.AD_REVENUE_ADMOB)

                adRevenue.setRevenue(
                    value.valueMicros / 1_000_000.0,
                    value.currencyCode
                )
                Adjust.trackAdRevenue(adRevenue)
            }

        }
    }

    /**
     * MAX revenue is already in currency units and is always reported as USD. Network, unit and
     * placement are copied from the ad.
     */
    fun trackAdRevenueForMax(ad: MaxAd?) {
        CoroutineScope(Dispatchers.IO).launch {

            if (canTrack() && ad != null) {
                val adRevenue =
                    AdjustAdRevenue(AdjustConfig.AD_REVENUE_APPLOVIN_MAX)

                adRevenue.setRevenue(ad.revenue, "USD")
                adRevenue.setAdRevenueNetwork(ad.networkName)
                adRevenue.setAdRevenueUnit(ad.adUnitId)
                adRevenue.setAdRevenuePlacement(ad.placement)
                Adjust.trackAdRevenue(adRevenue)
            }

        }
    }


}
