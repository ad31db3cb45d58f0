/*
 * Copies the order fields of a Play Billing Purchase and its product's billing period into one
 * mutable record.
 */
package app.billing2

import app.billing.recurringPeriod
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails

class PurchaseInfo(
    var orderId: String? = null,
    var purchaseToken: String? = null,
    var products: List<String>? = null,
    var purchaseState: Int? = null,
    var purchaseTime: Long? = null,
    var purchasePeriod: String? = null
) {
    companion object {
        /**
         * Accepts null arguments: a null purchase leaves the first five fields null, and a null
         * product leaves purchasePeriod null.
         */
        fun fromPurchase(purchase: Purchase?, product: ProductDetails?) = PurchaseInfo(
            purchase?.orderId,
            purchase?.purchaseToken,
            purchase?.products,
            purchase?.purchaseState,
            purchase?.purchaseTime,
            product?.recurringPeriod
        )
    }
}
