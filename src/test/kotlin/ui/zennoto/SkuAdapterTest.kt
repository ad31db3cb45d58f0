package ui.zennoto

import android.animation.AnimationHandler
import android.app.Activity
import android.widget.FrameLayout
import app.billing2.SkuDetailItem
import co.solvaza.library.objects.SkuInfo
import com.android.billingclient.api.ProductDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.stopApp

/** The onboarding store's product rows: the selected row and its pulse. */
@RunWith(RobolectricTestRunner::class)
class SkuAdapterTest {

    @After
    fun tearDown() = stopApp()

    private fun weekly(owned: Boolean) = SkuInfo(
        SkuDetailItem(
            ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
                .newInstance(
                    """{"productId":"gba.game.emulator.metaverse.weekly1","type":"subs","title":"Weekly","name":"Weekly",
                    "description":"","subscriptionOfferDetails":[{"basePlanId":"base","offerIdToken":"offer","offerTags":[],
                    "pricingPhases":[{"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"$4.99",
                    "billingPeriod":"P1W","recurrenceMode":1,"billingCycleCount":0}]}]}"""
                ),
            null, localPremium = owned
        ), null
    )

    private val adapter = SkuAdapter().apply { replaceItems(listOf(weekly(owned = true), weekly(owned = false))) }

    private fun holder() = adapter.onCreateViewHolder(
        FrameLayout(Robolectric.buildActivity(Activity::class.java).setup().get()), adapter.getItemViewType(0)
    )

    @Test
    fun anOwnedFirstRowPassesTheSelectionToTheNextRowOnceHoweverOftenItIsBound() {
        val holder = holder()
        adapter.updateSelectedPosition(0)
        repeat(3) { adapter.onBindViewHolder(holder, 0) }
        assertEquals(1, adapter.selectedPosition)
    }

    @Test
    fun aRowBoundAgainKeepsOnePulse() {
        val holder = holder()
        val before = AnimationHandler.getAnimationCount()
        repeat(3) { adapter.onBindViewHolder(holder, 1) }
        assertEquals(before + 1, AnimationHandler.getAnimationCount())
    }
}
