/*
 * Turns each SkuInfo into display values such as price, trial and purchase state, plus the
 * adapter's disabled and testing flags, and passes them to a subclass through bindSkuItem, which
 * BaseListAdapter reaches through bindItem.
 */
package app.billing.ui

import co.solvaza.library.objects.SkuInfo

abstract class AdapterBase<R : ItemViewHolder>(
    items: MutableList<SkuInfo> = mutableListOf(),
    isTestingMode: Boolean = false
) :
    BaseListAdapter<SkuInfo, R>(items) {

    var skuClickListener: ((Int, SkuInfo) -> Unit)? = null

    var testingMode = isTestingMode

    override fun bindItem(holder: R, position: Int, item: SkuInfo) {
        val price = item.formattedPrice
        val period = item.subscriptionPeriod
        val name = item.displayName
        // A null extra description becomes an empty string, so subclasses always get non-null
        // text.
        val description = item.moreDescription ?: ""
        val isPromoted = item.isPromoted
        // Trial length is passed only when the item is marked as a trial and has a non-empty
        // period; otherwise subclasses get null.
        val trial =
            if (item.isTrial && item.trialPeriod.isNotEmpty()) item.trialPeriod else null
        // Purchased means the sku has at least one purchase or localPremium is set; a null
        // purchases list counts as none.
        val isPurchased = (item.sku.purchases?.isNotEmpty() == true) || item.sku.localPremium
        val isSubscriptionSkuType = !item.isConsumable
        val isDisabled = isDisabled()
        bindSkuItem(
            holder, position, item,
            price, period, name, description,
            isPromoted, trial, isPurchased, isSubscriptionSkuType, isDisabled, testingMode
        )
    }

    abstract fun bindSkuItem(
        holder: R,
        position: Int,
        item: SkuInfo,
        price: String,
        subscriptionPeriod: String,
        displayName: String,
        description: String,
        isPromoted: Boolean,
        trialDuration: String?,
        isPurchased: Boolean,
        isSubscriptionSkuType: Boolean,
        isDisabled: Boolean,
        isTestingMode: Boolean
    )
}
