package app.billing2

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

data class SkuDetailItem(
    val skuDetails: ProductDetails,
    var purchases: List<Purchase>?,
    var localPremium: Boolean = false
) {
    /**
     * The subscription offers the billing flow picks its offer token from; empty for one-time
     * products.
     */
    var offers: MutableList<ProductDetails.SubscriptionOfferDetails> = mutableListOf()

    constructor(
        skuDetails: ProductDetails,
        offers: MutableList<ProductDetails.SubscriptionOfferDetails>
    ) : this(skuDetails, null) {
        this.offers = offers
    }
    
    /**
     * Null when purchases is null or empty. Only the first purchase decides the status.
     */
    val purchaseStatus: ProductType?
        get() {
            if (purchases != null) {
                val purchase = purchases?.firstOrNull()
                return purchase?.let {
                    // For "inapp" the result is Purchased without checking isAutoRenewing.
                    if (skuDetails.productType == "inapp") {
                        ProductType.Purchased
                    } else if (it.isAutoRenewing) {
                        ProductType.Subscribed
                    } else
                        ProductType.Cancelled
                }
            }
            return null
        }
    
    
}
