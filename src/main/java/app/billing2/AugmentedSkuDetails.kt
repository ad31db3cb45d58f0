package app.billing2

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.d_2

data class AugmentedSkuDetails(
    val skuDetails: d_2,
    var purchases: List<Purchase>?,
    var localPremium: Boolean = false
) {
    
    /**
     * Null when purchases is null or empty. Only the first purchase decides the status.
     */
    val purchaseStatus: ProductType?
        get() {
            if (purchases != null) {
                val purchase = purchases?.firstOrNull()
                return purchase?.let {
                    // For "inapp" the result is Purchased without checking j().
                    if (skuDetails.c() == "inapp") {
                        ProductType.Purchased
                    } else if (it.j()) {
                        ProductType.Subscribed
                    } else
                        ProductType.Cancelled
                }
            }
            return null
        }
    
    
}
