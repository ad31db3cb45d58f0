/*
 * Defines the ad_revenue tracking event, which is always sent with no parameters.
 */
package app.billing2

import app.tracking.TrackingEvent

class AdRevenueEvent : TrackingEvent("ad_revenue", emptyMap()) {

}
