/*
 * Feeds two small AppLovin revenues to BaseEventTrackingManager and reads the revenue cache from
 * the app's preferences. It checks that the two values were summed there.
 */
package app.tracking

import app.reload.getPreferences
import com.applovin.mediation.MaxAd
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.stopApp

/** Ad revenue below the threshold is cached until, added up, it reaches the threshold. */
@RunWith(RobolectricTestRunner::class)
class EventTrackingManagerTest {

    @After
    fun tearDown() = stopApp()

    /**
     * A dynamic proxy implements MaxAd. It answers getRevenue with the given value and returns
     * null from every other method.
     */
    private fun ad(revenue: Double) = Proxy.newProxyInstance(MaxAd::class.java.classLoader, arrayOf(MaxAd::class.java)) { _, method, _ ->
        if (method.name == "getRevenue") revenue else null
    } as MaxAd

    @Test
    fun smallAppLovinRevenuesAddUpInTheCache() {
        val app = RuntimeEnvironment.getApplication()
        val manager = BaseEventTrackingManager(app, FirebaseAnalytics.getInstance(app), null, false)
        val prefs = app.getPreferences()
        // Clearing REVENUE_CACHE first makes 0 the starting point, so the sums are exact.
        prefs.edit().remove("REVENUE_CACHE").commit()
        // Polls the stored cache up to 500 times and sleeps 10 ms after each miss, waiting about 5
        // s at most. This covers a write that lands after the call returns.
        fun cacheBecomes(done: (Float) -> Boolean) = repeat(500) { if (!done(prefs.getFloat("REVENUE_CACHE", 0F))) Thread.sleep(10) }
        manager.analyzeCustomEventRevenueForApplovin(ad(0.004), "ad_revenue")
        cacheBecomes { it > 0F }
        manager.analyzeCustomEventRevenueForApplovin(ad(0.003), "ad_revenue")
        cacheBecomes { it != 0.004F }
        // 0.004 plus 0.003 gives 0.007, compared with a 0.0001 tolerance for float rounding.
        assertEquals(0.007F, prefs.getFloat("REVENUE_CACHE", 0F), 0.0001F)
    }
}
