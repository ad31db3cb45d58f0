/*
 * Analytics groups a listener's subscriptions by this key and disposes them together.
 */
package app.tracking

public interface RxBusListener {
    val eventId: Int
}
