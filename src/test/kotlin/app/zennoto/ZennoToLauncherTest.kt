package app.zennoto

import android.content.Intent
import android.os.Looper
import app.ads.isProUser
import app.billing.formattedPrice
import app.billing.hasLegacyPurchase
import app.billing2.SkuDetailItem
import app.remoteconfig.DsCondition
import app.remoteconfig.ExperimentConfig
import app.ads.ScreenSize
import app.subscription.formatDuration
import app.tracking.BillingViewModel
import co.solvaza.library.views.customs.LoadingDSDialog
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.game.boy.mobile.ds.DsAtLaunchRemoveAdsActivity
import com.game.boy.mobile.ds.DsAtLaunchV3Activity
import com.game.boy.mobile.ds.ZennoToActivity
import com.game.boy.mobile.ds.ds_unlock_save_sync.DsSaveSyncActivity
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import testutil.texts
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.KeyValueStorage

/**
 * Store routing, the store screen over the real billing view model, and the premium and price rules it rests on.
 */
@RunWith(RobolectricTestRunner::class)
class ZennoToLauncherTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val billing get() = GlobalContext.get().get<BillingViewModel>()
    private val weekly = "gba.game.emulator.metaverse.weekly1"

    @After
    fun resetFlags() {
        ExperimentConfig.isRemoveAdsEnabled.second = false
        ExperimentConfig.isLifetimeOnly.second = false
        ExperimentConfig.dsAtLaunchVersion.second = 2
        stopApp()
    }

    private fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.component?.className

    private fun purchase(product: String, time: Long = System.currentTimeMillis(), autoRenewing: Boolean = true) =
        Purchase(
            """{"orderId":"GPA.1","packageName":"${app.packageName}","productIds":["$product"],"purchaseTime":$time,""" +
                """"purchaseState":0,"purchaseToken":"token-$product","autoRenewing":$autoRenewing,"acknowledged":true}""",
            ""
        )

    private fun weeklyDetails(): ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }.newInstance(
            """{"productId":"$weekly","type":"subs","title":"Weekly","name":"Weekly","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"base","offerIdToken":"offer","offerTags":[],"pricingPhases":[
            {"priceAmountMicros":0,"priceCurrencyCode":"USD","formattedPrice":"Free","billingPeriod":"P3D","recurrenceMode":2,"billingCycleCount":1},
            {"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"$4.99","billingPeriod":"P1W","recurrenceMode":1,"billingCycleCount":0}]}]}"""
        )

    private fun openStore(callback: () -> Unit = {}): ZennoToActivity {
        launchZennoTo(caller(), isAtLaunch = false, isAutoShow = true, DsCondition.AT_LAUNCH, purchasedCallBack = callback)
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(ZennoToActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(ZennoToActivity::class.java, intent).setup().get()
    }

    private fun caller() = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

    @Test
    fun launchZennoToRoutesByVariantAndShowsRemoveAdsEveryOtherCall() {
        val caller = caller()
        launchZennoTo(caller, false, true, DsCondition.AT_LAUNCH)
        assertEquals(ZennoToActivity::class.java.name, nextStarted())
        ExperimentConfig.dsAtLaunchVersion.second = 3
        launchZennoTo(caller, false, true, DsCondition.AT_LAUNCH)
        assertEquals(DsAtLaunchV3Activity::class.java.name, nextStarted())

        ExperimentConfig.isRemoveAdsEnabled.second = true
        val storage = KeyValueStorage()
        val opened = (1..3).map {
            launchZennoTo(caller, false, true, DsCondition.AT_LAUNCH, iStorage = storage)
            nextStarted()
        }
        val removeAds = DsAtLaunchRemoveAdsActivity::class.java.name
        assertEquals(listOf(removeAds, null, removeAds), opened)
        assertEquals(5, storage.getInt("PREF_DS_REMOVE_ADS_COUNT", 0))
    }

    @Test
    fun eachStoreScreenOpensFromItsLauncherAndShowsTheProducts() {
        val caller = caller()
        ScreenSize.updateWindowSize(caller) // as PreLaunchActivity does; the stores size their lists by it
        val launchers = (2..5).map { variant ->
            { ExperimentConfig.dsAtLaunchVersion.second = variant; launchZennoTo(caller, false, true, DsCondition.AT_LAUNCH) }
        } + (2..5).map { variant ->
            { ExperimentConfig.dsAtLaunchVersion.second = variant; launchDsAtLaunch(caller, DsCondition.ONBOARDING) }
        } + listOf(
            { ExperimentConfig.isRemoveAdsEnabled.second = true; launchZennoTo(caller, false, true, DsCondition.AT_LAUNCH, iStorage = KeyValueStorage()) },
            { launchDsOb2(caller, DsCondition.ONBOARDING) },
            { ExperimentConfig.isRemoveAdsEnabled.second = false; launchDsObV3(caller, DsCondition.ONBOARDING) },
        )
        for (launch in launchers) {
            launch()
            val intent: Intent = shadowOf(app).nextStartedActivity
            val store = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
            billing.skuDetailsLiveData.value = listOf(SkuDetailItem(weeklyDetails(), emptyList()))
            shadowOf(Looper.getMainLooper()).idle()
            val shown = texts(store.window.decorView)
            assertTrue(store.javaClass.simpleName, shown.any { it.contains("$4.99") })
        }
        // The save-sync store lists only a "sync" product of the store config, which the default config has none of.
        launchDsSaveSync(caller, DsCondition.SYNC_GAME)
        assertEquals(DsSaveSyncActivity::class.java.name, nextStarted())
    }

    @Test
    fun storeWithoutProductsShowsTheLoadingDialog() {
        val store = openStore()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(store.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG))
        assertFalse(store.isFinishing)
    }

    @Test
    fun storeShowsTheProductsTheViewModelHoldsWithPriceAndTrialText() {
        val store = openStore()
        billing.skuDetailsLiveData.value = listOf(SkuDetailItem(weeklyDetails(), emptyList()))
        shadowOf(Looper.getMainLooper()).idle()
        val text = store.findViewById<android.widget.TextView>(R.id.tv_free_trial2).text.toString()
        assertTrue(text, text.contains("$4.99") && text.contains("Weekly"))
        assertNull(store.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG)?.takeIf { it.isAdded })
    }

    @Test
    fun ownedPurchaseClosesTheStoreAndCallsBack() {
        var called = false
        val store = openStore { called = true }
        billing.purchases.value = listOf(purchase(weekly))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.isFinishing)
        assertTrue(called)
    }

    @Test
    fun tapOnAnOwnedSubscriptionOpensSubscriptionManagement() {
        val store = openStore()
        val owned = purchase(weekly)
        billing.skuDetailsLiveData.value = listOf(SkuDetailItem(weeklyDetails(), listOf(owned)))
        billing.purchases.value = listOf(owned)
        shadowOf(Looper.getMainLooper()).idle()
        while (shadowOf(app).nextStartedActivity != null) Unit
        store.findViewById<android.view.View>(R.id.btn_free_trial).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val manage = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, manage?.action)
        assertTrue(manage?.data.toString(), manage?.data.toString().contains("sku=$weekly"))
    }

    @Test
    fun premiumFollowsSubscriptionLegacyCutOffAndLifetimeOnlyMode() {
        val vm = billing
        vm.purchases.value = listOf(purchase(weekly, time = 1676307540000L))
        assertTrue("a purchase up to the cut-off counts", vm.hasLegacyPurchase())
        vm.purchases.value = listOf(purchase(weekly, time = 1676307540001L))
        assertFalse("a later one needs a subscription", vm.isProUser())
        vm.setPremium(true)
        assertTrue(vm.isProUser())

        ExperimentConfig.isLifetimeOnly.second = true
        assertFalse("lifetime-only ignores subscriptions", vm.isProUser())
        vm.purchases.value = listOf(purchase("gba.game.emulator.metaverse.lifetime4", autoRenewing = false))
        assertTrue(vm.isProUser())
    }

    @Test
    fun subscriptionTextsAndPricesAreFormatted() {
        val res = app.resources
        assertEquals("1 " + res.getString(R.string.text_week), "P1W".formatDuration(res))
        assertEquals("3 " + res.getString(R.string.text_days), "P3D".formatDuration(res))
        assertEquals("3 " + res.getString(R.string.text_day), "P3D".formatDuration(res, isHavePluralSuffix = false))
        assertEquals("", "nonsense".formatDuration(res))
        assertTrue(weeklyDetails().formattedPrice, weeklyDetails().formattedPrice.endsWith("USD"))
    }
}
