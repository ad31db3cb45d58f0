package app.store

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import app.billing2.SkuDetailItem
import co.solvaza.library.objects.SkuInfo
import com.android.billingclient.api.ProductDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.stopApp

/** Store rows: a row bound into a view last used for another row shows only its own state. */
@RunWith(RobolectricTestRunner::class)
class StoreItemAdapterTest {

    @After
    fun tearDown() = stopApp()

    private fun details(): ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }.newInstance(
            """{"productId":"monthly","type":"subs","title":"Monthly","name":"Monthly","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"base","offerIdToken":"offer","offerTags":[],"pricingPhases":[
            {"priceAmountMicros":9990000,"priceCurrencyCode":"USD","formattedPrice":"$9.99","billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]}]}"""
        )

    @Test
    fun unpurchasedRowInAViewOfAPurchasedOneShowsItsPrice() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = StoreItemAdapter()
        val holder = adapter.createViewHolder(FrameLayout(activity))
        val item = SkuInfo(SkuDetailItem(details(), null), null)
        listOf(true, false).forEach { purchased ->
            adapter.bindSkuItem(holder, 0, item, "", "", "", "", false, null, purchased, true, false, false)
        }
        assertEquals(View.VISIBLE, holder.binding.tvPrice.visibility)
        assertFalse(holder.binding.tvFormat.typeface?.isBold == true)
    }
}
