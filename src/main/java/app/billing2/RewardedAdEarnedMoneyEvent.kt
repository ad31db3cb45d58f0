/*
 * Turns a Google Mobile Ads AdValue into the rewardedAds_Earned_Money event, with the precision
 * type and micros value sent as decimal strings.
 */
package app.billing2

import app.tracking.TrackingEvent
import com.google.android.gms.ads.AdValue

class RewardedAdEarnedMoneyEvent(adValue: AdValue) : TrackingEvent(
    "rewardedAds_Earned_Money",
    mapOf(
        "currencyCode" to adValue.currencyCode,
        "precisionType" to adValue.precisionType.toString(),
        "valueMicros" to adValue.valueMicros.toString()
    )
)
