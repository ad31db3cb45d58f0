/*
 * Builds a device_type tracking event whose value is tablet when isTablet is true, otherwise
 * phone.
 */
package app.billing2

import app.tracking.TrackingEvent

class DeviceTypeEvent(isTablet: Boolean) : TrackingEvent(
    "device_type",
    mapOf("device_type" to if (isTablet) "tablet" else "phone")
)
