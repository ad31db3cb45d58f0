package tracking

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseApplication
import app.billing.ui.AdapterBase
import app.billing2.DsItemClickEvent
import app.billing2.SkuDetailItem
import app.tracking.BillingViewModel
import app.tracking.TrackingEvent
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import com.android.billingclient.api.Purchase

/**
 * Joins a store screen to the billing view model: shows the products of the store config entry
 * storeName in the adapter, forwards purchases and product lists to the screen, and handles a tap
 * on a product (subscription management for an owned subscription, otherwise the billing flow).
 */
open class StoreHelper(
    private val owner: LifecycleOwner,
    private val viewModel: BillingViewModel,
    private val adapter: AdapterBase<*>,
    private val shouldShowPurchases: Boolean,
    private val storeName: String,
    private val recycler: RecyclerView?,
    private val clsName: String,
    private val screenName: String,
    private val autoShow: Boolean,
    private val dsCondition: String,
    private val extraInfo: Map<String, String>,
) {
    private var clickedItem: String? = null

    open fun handlePurchases(purchaseList: List<Purchase>) {}

    open fun handleSkuDetails(fullSkuDetails: List<SkuInfo>, showingSkuDetails: List<SkuInfo>) {}

    fun setup() {
        recycler?.let { adapter.attachToRecyclerView(it) }
        adapter.skuClickListener = { _, skuInfo -> onItemClick(skuInfo) }
        adapter.clickListener = { _, skuInfo -> onItemClick(skuInfo) }
        viewModel.skuDetailsLiveData.observe(owner) { showSkuDetails(it) }
        viewModel.purchases.observe(owner) { purchases ->
            showSkuDetails(viewModel.skuDetailsLiveData.value.orEmpty())
            handlePurchases(purchases)
        }
    }

    /**
     * Products in the order the store config lists them, each with its IAP item; owned ones are
     * left out unless purchases are to be shown.
     */
    private fun showSkuDetails(list: List<SkuDetailItem>) {
        val app = BaseApplication.getInstance()
        val ids = StoreConfigItem.parse(app.getStoreConfigJson(), storeName)?.items.orEmpty()
        val iapItems = IAPItem.parseList(app.getIapJson())
        val full = ids.mapNotNull { id ->
            list.firstOrNull { it.skuDetails.productId == id }?.let { sku ->
                SkuInfo(sku, iapItems.firstOrNull { it.item == id })
            }
        }
        val showing = if (shouldShowPurchases) full else full.filter { it.sku.purchases.isNullOrEmpty() }
        adapter.replaceItems(showing)
        handleSkuDetails(full, showing)
    }

    private fun onItemClick(skuInfo: SkuInfo) {
        val productId = skuInfo.sku.skuDetails.productId
        clickedItem = productId
        if (skuInfo.sku.purchases?.any { it.isAutoRenewing } == true) {
            viewModel.manageSubscription(productId)
            return
        }
        val owned = viewModel.purchases.value.orEmpty()
        val lifetimeIds = IAPItem.parseList(BaseApplication.getInstance().getIapJson())
            .filter { it.isLifetime }.map { it.item }
        if (owned.any { purchase -> purchase.products.any { it in lifetimeIds } }) return
        val activity = owner as? Activity ?: return
        viewModel.setupScreen(clsName, screenName, autoShow, dsCondition, "", extraInfo)
        viewModel.launchPurchase(
            activity, skuInfo.sku, owned.firstOrNull { it.isAutoRenewing }?.products?.firstOrNull()
        )
    }

    /**
     * The last item tapped in this store visit, logged when the screen closes; null when nothing
     * was tapped.
     */
    fun buildStoreEvent(): TrackingEvent? =
        clickedItem?.let { DsItemClickEvent(it, dsCondition, extraInfo) }
}
