/*
 * Hosts a store fragment with a single weekly product in a bare AppCompatActivity. It checks the
 * loading dialog and the product list as BillingViewModel's sku details arrive. Each test pushes
 * details into the view model taken from Koin, then idles the main looper so observers run before
 * the assertions. WeeklyStoreFragment supplies the store config and item texts as inline JSON.
 */
package co.solvaza.library.views.store

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.billing2.SkuDetailItem
import app.tracking.BillingViewModel
import co.solvaza.library.views.customs.LoadingDSDialog
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.idleMain
import testutil.stopApp
import testutil.weeklyDetails

private const val WEEKLY = "gba.game.emulator.metaverse.weekly1"

/** A store screen listing the weekly plan, with the loader while the products are still loading. */
class WeeklyStoreFragment : CommonStoreFragment() {
    /**
     * Declared var so a test can replace the item texts before the fragment is attached, as the
     * third test does with an empty list.
     */
    var iapItems = """[{"item":"$WEEKLY","title":"Weekly"}]"""

    override fun getStoreConfigKey() = """[{"name":"ZennoTo1","items":["$WEEKLY"]}]"""

    override fun getIapItemsKey() = iapItems

    override fun shouldCheckPurchases() = true

    override fun getPurchaseService(): BillingViewModel = GlobalContext.get().get()
}

@RunWith(RobolectricTestRunner::class)
class CommonStoreFragmentTest {
    /**
     * A getter rather than a stored value, so each access resolves from the Koin context that is
     * current at that moment.
     */
    private val billing get() = GlobalContext.get().get<BillingViewModel>()

    @After
    fun tearDown() = stopApp()

    private fun weekly() = SkuDetailItem(
        weeklyDetails(WEEKLY),
        null
    )

    private fun open(store: WeeklyStoreFragment): AppCompatActivity {
        // The theme is set before setup because AppCompat views need an AppCompat theme when they
        // inflate.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).apply { get().setTheme(R.style.AppTheme) }
            .setup().get()
        // Adding the fragment with a tag and onto the back stack lets the tests find it as "store"
        // and lets a back pop remove it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, store, "store")
            .addToBackStack(null).commit()
        idleMain()
        return activity
    }

    @Test
    fun theLoaderGoesOnceTheProductsArrive() {
        val activity = open(WeeklyStoreFragment())
        // While no sku details have arrived, the loader dialog must be present.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG))
        billing.skuDetailsLiveData.value = listOf(weekly())
        idleMain()
        assertNull(activity.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG))
    }

    @Test
    fun closingTheLoaderWithNoProductsLeavesTheStore() {
        val activity = open(WeeklyStoreFragment())
        val loader = activity.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG) as LoadingDSDialog
        loader.requireView().findViewById<View>(R.id.btn_close).performClick()
        idleMain()
        assertNull(activity.supportFragmentManager.findFragmentByTag("store"))
        assertNull(activity.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG))
    }

    @Test
    fun aProductWithoutItsStoreTextIsStillListed() {
        // With no item texts the product still has its details, and the list is expected to show
        // one row for it.
        val store = WeeklyStoreFragment().apply { iapItems = "[]" }
        open(store)
        billing.skuDetailsLiveData.value = listOf(weekly())
        idleMain()
        assertEquals(1, store.requireView().findViewById<RecyclerView>(R.id.list_view).adapter?.itemCount)
    }
}
