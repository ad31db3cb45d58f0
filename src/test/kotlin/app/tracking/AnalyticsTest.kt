/*
 * Registers a listener for String events on Analytics, posts a String and an Int, unregisters,
 * then posts again. It checks that only the first String arrived.
 */
package app.tracking

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.stopApp
import org.robolectric.Shadows.shadowOf

/** The event bus: register<T> delivers only posted T to its listener, until it is unregistered. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun registeredListenerGetsItsTypeUntilUnregistered() {
        // The listener's only member is an id from Analytics.nextId, which register and unregister
        // use to identify it.
        val listener = object : RxBusListener { override val eventId = Analytics.nextId() }
        val received = mutableListOf<String>()
        Analytics.register<String>(listener) { received += it }
        Analytics.post("first")
        Analytics.post(42)
        // Deliveries are checked only after the main looper is idled, so anything queued there has
        // reached the listener.
        shadowOf(Looper.getMainLooper()).idle()
        Analytics.unregister(listener)
        Analytics.post("after")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("first"), received)
    }
}
