/*
 * Binds one StoreItemAdapter view holder twice: first as a purchased row, then as an unpurchased
 * row of the same weekly product. It then checks that the purchased look did not carry over to the
 * second bind.
 */
package app.store

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import app.billing2.SkuDetailItem
import co.solvaza.library.objects.SkuInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.stopApp
import testutil.weeklyDetails

/** Store rows: a row bound into a view last used for another row shows only its own state. */
@RunWith(RobolectricTestRunner::class)
class StoreItemAdapterTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun unpurchasedRowInAViewOfAPurchasedOneShowsItsPrice() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = StoreItemAdapter()
        // A FrameLayout parent is enough for createViewHolder, since the holder is never attached
        // to a list.
        val holder = adapter.createViewHolder(FrameLayout(activity))
        val item = SkuInfo(SkuDetailItem(weeklyDetails("weekly"), null), null)
        // The tenth argument of bindSkuItem is the purchased flag. Binding true and then false
        // into the same holder is how a recycled row is reproduced.
        listOf(true, false).forEach { purchased ->
            adapter.bindSkuItem(holder, 0, item, "", "", "", "", false, null, purchased, true, false, false)
        }
        assertEquals(View.VISIBLE, holder.binding.tvPrice.visibility)
        // A null typeface counts as not bold, because of the comparison with true.
        assertFalse(holder.binding.tvFormat.typeface?.isBold == true)
    }
}
