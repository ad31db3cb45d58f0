/*
 * Checks that the app's embedded store JSON and product JSON parse into entries once the remote
 * values are cleared, and that malformed input yields no entries.
 */
package co.solvaza.library.objects

import app.remoteconfig.ExperimentConfig
import com.game.boy.App
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.stopApp
import org.robolectric.RuntimeEnvironment

/** Store JSON: App's embedded store config and IAP list (used when the remote values are empty) parse into entries. */
@RunWith(RobolectricTestRunner::class)
class StoreJsonTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun appDefaultJsonParsesIntoStoresAndProducts() {
        val app = RuntimeEnvironment.getApplication() as App
        // Both remote values are cleared first, so the JSON read below does not depend on what an
        // earlier test left in ExperimentConfig.
        ExperimentConfig.storeConfig.second = ""
        ExperimentConfig.itemStoreConfig.second = ""
        val stores = StoreConfigItem.parseList(app.getStoreConfigJson())
        assertEquals(listOf("direct", "store"), stores.map { it.type })
        assertEquals("ZennoToVC", StoreConfigItem.parse(app.getStoreConfigJson())?.trackingName)
        assertEquals(3, stores[0].items.size)
        val products = IAPItem.parseList(app.getIapJson())
        assertEquals(listOf(false, false, true), products.map { it.isLifetime })
        // The first store's three item ids must match the products' ids in the same order, which
        // ties the two JSON documents together.
        assertEquals(stores[0].items, products.map { it.item })
    }

    @Test
    fun malformedJsonGivesNoEntries() {
        // Summing the two sizes checks both results at once: a string that is not a list and an
        // empty string must each give no entries.
        assertEquals(0, StoreConfigItem.parseList("{not a list").size + IAPItem.parseList("").size)
        assertEquals(null, StoreConfigItem.parse("[]"))
    }
}
