package co.solvaza.library.objects

import app.billing2.SkuDetailItem
import com.android.billingclient.api.BillingClient

/**
 * A product as a store shows it: the billing details joined with its store-config entry.
 */
class SkuInfo(val sku: SkuDetailItem, item: IAPItem?) {
    val iapItem: IAPItem? = item

    /**
     * A product with no store-config entry is never promoted.
     */
    val isPromoted: Boolean
        get() = iapItem?.isPromoted ?: false

    /** No product carries an icon of its own. */
    val icon: Int = 0

    /**
     * Falls back to the billing product's own name when no store-config entry matches.
     */
    val displayName: String
        get() = iapItem?.title ?: sku.skuDetails.name

    val moreDescription: String?
        get() = iapItem?.format

    /**
     * Only one-time products count as consumable, never subscriptions.
     */
    val isConsumable: Boolean
        get() = sku.skuDetails.productType == BillingClient.ProductType.INAPP

    /**
     * Reads the first offer only. A one-time product has no subscription offers, so this list is
     * empty for it.
     */
    private val pricingPhases
        get() = sku.skuDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList.orEmpty()

    /** The one-time price, or the regular (last) phase price of a subscription. */
    val formattedPrice: String
        get() = if (isConsumable) sku.skuDetails.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
        else pricingPhases.lastOrNull()?.formattedPrice.orEmpty()

    /** ISO-8601 billing period of the regular phase, e.g. "P1W"; empty for one-time products. */
    val subscriptionPeriod: String
        get() = pricingPhases.lastOrNull()?.billingPeriod.orEmpty()

    /** A subscription starting with a free phase has a trial. */
    val isTrial: Boolean
        get() = pricingPhases.size > 1 && pricingPhases.first().priceAmountMicros == 0L

    /**
     * The free phase's period, e.g. "P3D"; empty without a trial.
     */
    val trialPeriod: String
        get() = if (isTrial) pricingPhases.first().billingPeriod else ""
}
