package app.billing2

import app.billing.getRecurringPeriod
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.d_2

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
         * A null purchase leaves the first five fields null. A null product leaves purchasePeriod
         * null.
         */
        fun fromPurchase(p: Purchase?, product: d_2?) = PurchaseInfo(
            p?.a(),
            p?.g(),
            p?.d(),
            p?.e(),
            p?.f(),
            product?.getRecurringPeriod()
        )
    }
}
