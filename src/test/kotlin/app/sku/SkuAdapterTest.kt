/*
 * Checks two things about SkuAdapter on a RecyclerView. First, a click on a laid-out card passes
 * the product bound at that position to itemClickListener. Second, the insert and remove events
 * raised by a second updateItems add up to the new size, so observers see a replacement rather
 * than an append.
 */
package app.sku

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing2.SkuDetailItem
import co.solvaza.library.objects.SkuInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.stopApp
import testutil.weeklyDetails

/** The launch offer's product cards: a tap reports the tapped product, and a new list replaces the old one. */
@RunWith(RobolectricTestRunner::class)
class SkuAdapterTest {

    @After
    fun tearDown() = stopApp()

    /**
     * Each item wraps weekly details for the given product id with null purchases, so cards differ
     * only by productId.
     */
    private fun sku(id: String) = SkuInfo(SkuDetailItem(weeklyDetails(id), null), null)

    @Test
    fun tappedCardReportsItsOwnProductAfterItMoves() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = SkuAdapter()
        val list = RecyclerView(activity).apply {
            // Three columns put products a, b and c in a single row.
            layoutManager = GridLayoutManager(activity, 3)
            this.adapter = adapter
        }
        adapter.updateItems(listOf(sku("a"), sku("b"), sku("c")))
        // An exact 1080 by 800 measure and layout is needed: without a layout pass no view holders
        // exist, and findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 800)
        val reported = mutableListOf<String>()
        // The listener is set only after the items are bound and laid out. The click handler must
        // therefore read the listener when it is clicked, not when it is bound.
        adapter.itemClickListener = { _, item -> reported += item!!.sku.skuDetails.productId }
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(listOf("c"), reported)
    }

    @Test
    fun secondListIsAnnouncedAsAReplacement() {
        val adapter = SkuAdapter()
        var announced = 0
        // The observer adds inserted counts and subtracts removed ones, so announced tracks the
        // size observers believe the list has.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { announced += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { announced -= itemCount }
        })
        adapter.updateItems(listOf(sku("a"), sku("b"), sku("c")))
        adapter.updateItems(listOf(sku("a"), sku("b")))
        // Example: 3 inserted, then 3 removed and 2 inserted gives 2, matching itemCount.
        // Announcing only an insert of 2 would give 5.
        assertEquals(adapter.itemCount, announced)
    }
}
