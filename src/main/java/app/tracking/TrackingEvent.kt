/*
 * Generic analytics event. Its payment fields default to null, so plain events need only a type
 * and parameters.
 */
package app.tracking

open class TrackingEvent(
    val eventType: String,
    val eventParam: Map<String, String>,
    val orderId: String? = null,
    val signature: String? = null,
    val purchaseToken: String? = null,
    val price: Double? = null,
    val currency: String? = null,
    val sku: String? = null,
    val purchaseTime: Long? = null
)
