package testutil

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.android.billingclient.api.ProxyBillingActivity
import com.android.vending.billing.InAppBillingService
import com.android.vending.billing.PurchaseSheetActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Makes this device's Play Store found, as on a phone that has one: the billing library's bind intent resolves to a
 * service of com.android.vending, bound to the billing service stand-in (stubs/). Returns the stand-in.
 */
fun installPlayStore(): InAppBillingService {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
    // The package restriction makes the intent resolve only inside com.android.vending, as the
    // billing library's bind intent does.
    val bind = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(component.packageName)
    shadowOf(app.packageManager).apply {
        // The package itself is installed, not only its service, so lookups by package name find
        // it.
        installPackage(PackageInfo().apply { packageName = component.packageName })
        addServiceIfNotPresent(component)
        // Without this filter, resolving the bind action finds no service.
        addIntentFilterForService(component, IntentFilter(bind.action))
    }
    return InAppBillingService(app).also {
        // Binding is keyed by the intent with its component set, since the library binds with the
        // component it resolved. Binding then hands back the returned service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(bind).setComponent(component), component, it)
    }
}

/**
 * The system's part once the app launched a billing flow: the library's proxy activity opens, and it opens the Play
 * Store's purchase sheet. Returns both.
 */
fun openPurchaseSheet(): Pair<Activity, PurchaseSheetActivity> {
    // Order matters: the proxy is built from the library's start, and only its setup starts the
    // sheet, whose intent is then the last one.
    val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, startedActivities().last()).setup().get()
    val sheet = Robolectric.buildActivity(PurchaseSheetActivity::class.java, startedActivities().last()).setup().get()
    return proxy to sheet
}

/** The sheet's answer goes back to the proxy activity that asked for it, as the system hands back a result. */
fun PurchaseSheetActivity.answerTo(proxy: Activity) {
    // The result is delivered under the request code the proxy used to start the sheet, so the
    // proxy accepts it as its own answer.
    val request = shadowOf(proxy).lastIntentSenderRequest.requestCode
    shadowOf(proxy).callOnActivityResult(request, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    settle()
}

/** Settles until [done] holds, for up to about ten seconds: the billing client answers on its own threads. */
fun settleUntil(done: () -> Boolean) = repeat(10) { if (!done()) settle() }

/** A $4.99 weekly subscription's product details, as the billing client reports them. */
fun weeklyDetails(id: String): com.android.billingclient.api.ProductDetails =
    com.android.billingclient.api.ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }.newInstance(
            """{"productId":"$id","type":"subs","title":"Weekly","name":"Weekly","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"base","offerIdToken":"offer","offerTags":[],"pricingPhases":[
            {"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"$4.99","billingPeriod":"P1W","recurrenceMode":1,"billingCycleCount":0}]}]}"""
        )
