/*
 * Covers store routing and the store screens through to purchases. launchZennoTo and its sibling
 * launchers start an activity, and the test reads it back from the Robolectric application's
 * started-activity queue. That intent is then built into a real activity. When the Play Store is
 * installed through installPlayStore, prices come from its catalog, and a tap opens a purchase
 * sheet. The sheet is cancelled or approved, and its result is sent back through answerTo.
 * ExperimentConfig pairs are shared, so resetFlags restores them and stops the app after each
 * test. The last tests seed BillingViewModel directly to check the premium, legacy, lifetime and
 * formatting rules.
 */
package app.zennoto

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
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
import com.android.vending.billing.PurchaseSheetActivity
import com.game.boy.mobile.ds.DsAtLaunchRemoveAdsActivity
import com.game.boy.mobile.ds.DsAtLaunchV3Activity
import com.game.boy.mobile.ds.ZennoToActivity
import com.game.boy.mobile.ds.ds_unlock_save_sync.DsSaveSyncActivity
import com.game.boy.mobile.store.StoreActivity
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
import testutil.answerTo
import testutil.installPlayStore
import testutil.openPurchaseSheet
import testutil.settleUntil
import testutil.stopApp
import testutil.textViews
import testutil.texts
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.KeyValueStorage

/**
 * Store routing, the store screens over the real billing view model and client with a Play Store (the billing
 * service stand-in), the purchase flow, and the premium and price rules it rests on.
 */
@RunWith(RobolectricTestRunner::class)
class ZennoToLauncherTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The billing view model is read from Koin on each access, so it is always the current app's
     * instance.
     */
    private val billing get() = GlobalContext.get().get<BillingViewModel>()
    private val weekly = "gba.game.emulator.metaverse.weekly1"

    /**
     * These pairs outlive a single test. The values restored here are false, false and 2.
     */
    @After
    fun resetFlags() {
        ExperimentConfig.isRemoveAdsEnabled.second = false
        ExperimentConfig.isLifetimeOnly.second = false
        ExperimentConfig.dsAtLaunchVersion.second = 2
        stopApp()
    }

    /**
     * Removes the next started activity from the queue and returns its class name, or null when
     * nothing was started.
     */
    private fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * Builds an acknowledged Purchase in purchase state 0 with a token per product and an empty
     * signature. Tests choose the purchase time and auto-renewal.
     */
    private fun purchase(product: String, time: Long = System.currentTimeMillis(), autoRenewing: Boolean = true) =
        Purchase(
            """{"orderId":"GPA.1","packageName":"${app.packageName}","productIds":["$product"],"purchaseTime":$time,""" +
                """"purchaseState":0,"purchaseToken":"token-$product","autoRenewing":$autoRenewing,"acknowledged":true}""",
            ""
        )

    /**
     * The String constructor of ProductDetails is made accessible through reflection. The offer
     * has two phases: a free P3D phase of one cycle, then $4.99 every P1W with no cycle limit.
     */
    private fun weeklyDetails(): ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }.newInstance(
            """{"productId":"$weekly","type":"subs","title":"Weekly","name":"Weekly","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"base","offerIdToken":"offer","offerTags":[],"pricingPhases":[
            {"priceAmountMicros":0,"priceCurrencyCode":"USD","formattedPrice":"Free","billingPeriod":"P3D","recurrenceMode":2,"billingCycleCount":1},
            {"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"$4.99","billingPeriod":"P1W","recurrenceMode":1,"billingCycleCount":0}]}]}"""
        )

    /**
     * Opens the store with auto-show at launch and the optional purchased callback. It asserts the
     * intent targets ZennoToActivity, then builds and sets up that activity.
     */
    private fun openStore(callback: () -> Unit = {}): ZennoToActivity {
        launchZennoTo(caller(), isAtLaunch = false, isAutoShow = true, DsCondition.AT_LAUNCH, purchasedCallBack = callback)
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(ZennoToActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(ZennoToActivity::class.java, intent).setup().get()
    }

    private fun caller() = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

    /**
     * Variant 2 routes to ZennoToActivity and variant 3 to DsAtLaunchV3Activity. With remove-ads
     * on and a fresh storage, three calls open remove-ads, then nothing, then remove-ads again.
     * The count stored under PREF_DS_REMOVE_ADS_COUNT is checked as well.
     */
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
    fun eachStoreScreenOpensFromItsLauncherAndShowsTheCatalogPrices() {
        installPlayStore()
        val caller = caller()
        ScreenSize.updateWindowSize(caller) // as PreLaunchActivity does; the stores size their lists by it
        // There are eleven launchers: launchZennoTo and launchDsAtLaunch for variants 2 to 5, then
        // remove-ads, Ob2 and ObV3. Each lambda sets only the flags it changes, so the remove-ads
        // flag is still on for the Ob2 launch and is switched off only by the ObV3 launcher.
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
            // The store class is taken from the started intent, so one loop covers every screen
            // the launchers reach.
            val store = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
            val prices = { texts(store.window.decorView).any { it.contains("$4.99") || it.contains("$19.99") } }
            // Prices arrive after the catalog query, so the loop settles until any text shows
            // $4.99 or $19.99. A failure prints the screen name and every text on it.
            settleUntil(prices)
            assertTrue(store.javaClass.simpleName + texts(store.window.decorView), prices())
        }
        // The save-sync store lists only a "sync" product of the store config, which the default config has none of.
        launchDsSaveSync(caller, DsCondition.SYNC_GAME)
        // Only the routing of the save-sync store is checked.
        assertEquals(DsSaveSyncActivity::class.java.name, nextStarted())
    }

    /**
     * Without installPlayStore no products load. The store keeps its loading dialog up and does
     * not close.
     */
    @Test
    fun storeWithoutProductsShowsTheLoadingDialog() {
        val store = openStore()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(store.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG))
        assertFalse(store.isFinishing)
    }

    /** The store shows the weekly plan from the Play Store's catalog; a tap on it opens the purchase sheet. */
    private fun tapTheWeeklyPlan(store: ZennoToActivity): Pair<android.app.Activity, PurchaseSheetActivity> {
        // The plan text fills in once the catalog answers, so the helper waits for the price. It
        // then checks that the plan name is shown and that the loading dialog is gone or no longer
        // added. It taps the trial button and returns the caller activity and the sheet from
        // openPurchaseSheet.
        val trial = store.findViewById<android.widget.TextView>(R.id.tv_free_trial2)
        settleUntil { trial.text.contains("$4.99") }
        assertTrue(trial.text.toString(), trial.text.contains("$4.99") && trial.text.contains("Weekly"))
        assertNull(store.supportFragmentManager.findFragmentByTag(LoadingDSDialog.TAG)?.takeIf { it.isAdded })
        store.findViewById<android.view.View>(R.id.btn_free_trial).performClick()
        return openPurchaseSheet()
    }

    @Test
    fun aProductTapReachesThePurchaseSheetWithItsOfferAndACancelLeavesTheAppUnpaid() {
        installPlayStore()
        val store = openStore()
        val (proxy, sheet) = tapTheWeeklyPlan(store)
        val shown = texts(sheet.window.decorView)
        // The second text is built from the two pricing phases of the catalog offer.
        assertEquals(listOf("Weekly", "Free for P3D, then $4.99 every P1W", "Cancel"), shown)
        textViews(sheet.window.decorView).single { it.text == "Cancel" }.performClick()
        // answerTo returns the sheet's result to the activity that started it. After a cancel,
        // premium stays false, the purchase list is empty rather than null, and the store stays
        // open.
        sheet.answerTo(proxy)
        assertFalse(billing.isPremium())
        assertEquals(emptyList<Purchase>(), billing.purchases.value)
        assertFalse(store.isFinishing)
    }

    @Test
    fun anApprovedPurchaseIsVerifiedAcknowledgedAndMakesThePremiumThatClosesTheStore() {
        installPlayStore()
        var called = false
        val store = openStore { called = true }
        val (proxy, sheet) = tapTheWeeklyPlan(store)
        // An approval must make the app premium, close the store and run the purchased callback.
        // The purchase is settled first because these effects arrive asynchronously.
        sheet.approve()
        sheet.answerTo(proxy)
        settleUntil { billing.getPremium().value == true && store.isFinishing }
        assertTrue(billing.isPremium())
        assertEquals(true, billing.getPremium().value)
        assertTrue(store.isFinishing)
        assertTrue(called)
        // A fresh purchase query is needed to see the purchase as acknowledged. The test waits
        // until one is.
        billing.queryPurchases()
        settleUntil { billing.purchases.value.orEmpty().any { it.isAcknowledged } }
        val bought = billing.purchases.value!!.single()
        assertEquals(listOf(weekly), bought.products)
        // The orderId is printed on failure and must start with GPA.
        assertTrue(bought.orderId, bought.orderId!!.startsWith("GPA.") && bought.isAcknowledged)
    }

    @Test
    fun theStoreScreenShowsItsProductListAboveTheTermsAndATapOpensTheSheet() {
        installPlayStore()
        val caller = caller()
        ScreenSize.updateWindowSize(caller)
        // Opens the store for the setting condition, passing an empty HashMap and null for the
        // remaining arguments.
        StoreActivity.launch(caller, true, true, DsCondition.SETTING.name.lowercase(), HashMap(), false, null)
        // visible() attaches the window so real layout sizes exist for the bounds check.
        val store = Robolectric.buildActivity(StoreActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val list = store.findViewById<RecyclerView>(R.id.rvStore)
        settleUntil { list.childCount > 0 }
        val terms = store.findViewById<android.view.View>(R.id.tv_term_title)
        // The list must have a height, have children and end at or above the top of the terms
        // title.
        assertTrue("${list.height} px above ${terms.top}", list.height > 0 && list.childCount > 0 && list.bottom <= terms.top)
        list.getChildAt(0).performClick()
        val (_, sheet) = openPurchaseSheet()
        assertEquals("Weekly", texts(sheet.window.decorView).first())
    }

    @Test
    fun aPurchaseOwnedAtStartMakesTheAppPremium() {
        // The lifetime purchase is owned before any screen exists, so only the startup purchase
        // query can make the app premium.
        installPlayStore().addOwned("gba.game.emulator.metaverse.lifetime1")
        caller()
        settleUntil { billing.isPremium() && !billing.purchases.value.isNullOrEmpty() }
        assertTrue(billing.isPremium())
        assertEquals(listOf("gba.game.emulator.metaverse.lifetime1"), billing.purchases.value!!.single().products)
    }

    @Test
    fun tapOnAnOwnedSubscriptionOpensSubscriptionManagement() {
        // No Play Store is installed here, so the catalog and owned purchase are written straight
        // into the view model's live data.
        val store = openStore()
        val owned = purchase(weekly)
        billing.skuDetailsLiveData.value = listOf(SkuDetailItem(weeklyDetails(), listOf(owned)))
        billing.purchases.value = listOf(owned)
        shadowOf(Looper.getMainLooper()).idle()
        // Empties the started-activity queue, so the next intent read is the one the tap starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        store.findViewById<android.view.View>(R.id.btn_free_trial).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val manage = shadowOf(app).nextStartedActivity
        // Tapping an owned plan opens a VIEW intent whose URI carries sku set to the weekly
        // product id.
        assertEquals(Intent.ACTION_VIEW, manage?.action)
        assertTrue(manage?.data.toString(), manage?.data.toString().contains("sku=$weekly"))
    }

    @Test
    fun premiumFollowsSubscriptionLegacyCutOffAndLifetimeOnlyMode() {
        val vm = billing
        // A purchase time exactly at the cut-off counts as legacy, while one millisecond later
        // does not. Only a premium flag then makes the user pro.
        vm.purchases.value = listOf(purchase(weekly, time = 1676307540000L))
        assertTrue("a purchase up to the cut-off counts", vm.hasLegacyPurchase())
        vm.purchases.value = listOf(purchase(weekly, time = 1676307540001L))
        assertFalse("a later one needs a subscription", vm.isProUser())
        vm.setPremium(true)
        assertTrue(vm.isProUser())

        // In lifetime-only mode the premium flag is ignored. A non-renewing lifetime purchase
        // makes the user pro again.
        ExperimentConfig.isLifetimeOnly.second = true
        assertFalse("lifetime-only ignores subscriptions", vm.isProUser())
        vm.purchases.value = listOf(purchase("gba.game.emulator.metaverse.lifetime4", autoRenewing = false))
        assertTrue(vm.isProUser())
    }

    @Test
    fun subscriptionTextsAndPricesAreFormatted() {
        val res = app.resources
        // The number comes first, then the unit string. Plural is the default, and
        // isHavePluralSuffix false gives the singular. Text that is not a period gives an empty
        // string.
        assertEquals("1 " + res.getString(R.string.text_week), "P1W".formatDuration(res))
        assertEquals("3 " + res.getString(R.string.text_days), "P3D".formatDuration(res))
        assertEquals("3 " + res.getString(R.string.text_day), "P3D".formatDuration(res, isHavePluralSuffix = false))
        assertEquals("", "nonsense".formatDuration(res))
        // The currency code of the weekly offer is expected at the end of its formatted price.
        assertTrue(weeklyDetails().formattedPrice, weeklyDetails().formattedPrice.endsWith("USD"))
    }
}
