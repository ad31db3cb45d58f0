/*
 * Wraps the tracking billing manager in a purchase-screen view model. It re-exposes the manager's
 * product details and purchases, and when a purchase starts it decides whether to pass the product
 * id of a current auto-renewing subscription along.
 */
package app.billing3

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import app.tracking.BillingViewModel as BillingClientManager
import app.config.PreferenceKeys
import app.billing.ui.PurchaseViewModel
import app.billing2.SkuDetailItem
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.util.Locale

class BillingViewModel(
    app: Application,
    val billingManager: BillingClientManager
) : PurchaseViewModel(app) {
    val skuDetailsLiveData: LiveData<List<SkuDetailItem>> = billingManager.skuDetailsLiveData
    val purchasesLiveData: LiveData<List<Purchase>> = billingManager.purchases

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetailItem) {
        // For subscription products only, this takes the first product id of the first
        // auto-renewing purchase. It stays null if purchases have not loaded, none auto-renew, or
        // that purchase lists no products.
        val subscriptionToken = if(skuDetails.skuDetails.productType == BillingClient.ProductType.SUBS) {
            billingManager.purchases.value?.firstOrNull { it.isAutoRenewing }?.products?.let {
                if(it.isNotEmpty()) it.first() else null
            }
        } else {
            null
        }
        // Products matching the keyword are bought without replacing the current subscription
        if(skuDetails.localPremium || !skuDetails.skuDetails.productId.uppercase(Locale.ROOT).contains(PreferenceKeys.getProductKeyword().uppercase(Locale.ROOT)) || subscriptionToken == null) {
            // The id is passed only for local-premium items or for ids lacking the keyword,
            // compared in upper case.
            billingManager.launchBillingFlow(activity, skuDetails, subscriptionToken)
        } else {
            billingManager.launchBillingFlow(activity, skuDetails, null)
        }
    }
}
