/*
 * Builds the ad_revenue_other_currency_code event, sending currencyCode unchanged and revenue as
 * its Float string.
 */
package app.billing2

import app.tracking.TrackingEvent

class AdRevenueOtherCurrencyEvent(currencyCode: String, revenue: Float) : TrackingEvent(
    "ad_revenue_other_currency_code",
    mapOf("currencyCode" to currencyCode, "revenue" to revenue.toString())
)
