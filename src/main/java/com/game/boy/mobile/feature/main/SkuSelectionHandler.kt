/*
 * Purchase callback: passes the item's sku and the given sku string to the activity's billing view
 * model, with the activity as host.
 */
package com.game.boy.mobile.feature.main

import co.solvaza.library.objects.SkuInfo

internal class SkuSelectionHandler(private val activity: MainActivity) :
    Function2<SkuInfo, String, Unit> {
    override fun invoke(item: SkuInfo, sku: String) {
        activity.billingViewModel.launchPurchase(activity, item.sku, sku)
    }
}
