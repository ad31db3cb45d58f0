/*
 * Configure with setSubscriptions, then setProducts (which filters against the subscription ids),
 * then connect. A successful connection starts queryProducts and queryPurchases together; each
 * merges two asynchronous billing callbacks through a locked counter and then hands one result to
 * onProductsLoaded or onPurchasesLoaded. Either pass may finish first, so each reads what the
 * other left in skuItems and validPurchases, and premium is recomputed from whichever view is
 * complete. onPurchasesUpdated logs new purchases and runs the purchase pass again. Most public
 * members are aliases that forward to a few methods.
 */
package app.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.billing.attachProductDetails
import app.billing.checkPurchaseWhenErrorQuery
import app.billing.leastPricedOfferToken
import app.billing.refreshPremiumState
import app.billing.savePurchaseToPreferences
import app.billing.updateProductsSafely
import app.billing.verifyPurchaseV2
import app.billing2.LoadStatus
import app.billing2.PurchaseStatusHolder
import app.billing2.SkuDetailItem
import app.billing2.VerifyException
import app.billing2.VerifyResult
import app.billing2.VerifyStatus
import app.billing2.VulcanInAppPurchase
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app's billing manager: connects the Play billing client, queries the configured products
 * and the owned purchases into LiveData, verifies purchases (BillingExtension) and keeps the
 * premium state, which comes only from owned purchases the billing client reports. Starts the
 * billing flow and subscription management for the store screens.
 */
class BillingViewModel(
    private val application: Application,
    private val billingMapData: Map<String, String>
) : AndroidViewModel(application), PurchasesUpdatedListener {

    /**
     * Null until startConnection and again after endConnection; every query checks isReady before
     * use.
     */
    private var billingClient: BillingClient? = null
    /**
     * The raw resource code from connect, passed on to verification and to the error-path check of
     * the saved purchase.
     */
    private var secretId: Int = 0
    private var orderTracking: Boolean = false
    private var isTestMode: Boolean = false
    /**
     * The two id lists are kept disjoint: setProducts and startConnection drop subscription ids
     * from the one-time ids.
     */
    private var subscriptionIds: List<String> = emptyList()
    private var inAppIds: List<String> = emptyList()
    /**
     * Set after each verification pass; false when any purchase got no answer from the
     * verification service.
     */
    private var purchaseVerified: Boolean = false
    /**
     * In-memory premium flag; it starts false and is set only through setPremium.
     */
    private var premium: Boolean = false
    /**
     * The last loaded product details, read by isOneTimeProduct and the offer lookups.
     */
    private var loadedProducts: List<ProductDetails> = emptyList()

    // The current product list and verified purchases, read back by the other query's callback
    @Volatile
    private var skuItems: List<SkuDetailItem> = emptyList()
    @Volatile
    private var validPurchases: List<Purchase> = emptyList()

    /**
     * Opened on first use, not when the view model is built.
     */
    private val preferenceStore by lazy { PreferenceStore(application) }
    private val premiumCache by lazy { PremiumCache(application) }

    // Store screen that is showing, for the purchase event logged after a purchase
    private var pageName: String = ""
    private var dsName: String = ""
    private var itemName: String = ""
    private var dsCondition: String = ""
    private var extraInfo: Map<String, String> = emptyMap()

    private val statusLiveData = MutableLiveData(PurchaseStatusHolder())
    private val verifyResultLiveData = MutableLiveData(VerifyResult())
    private val premiumValue = MutableLiveData(false)
    /**
     * Posted true after each completed verification pass and never set back to false.
     */
    private val readyLiveData = MutableLiveData(false)
    /**
     * Owned subscriptions that also passed verification.
     */
    private val subscriptionList = MutableLiveData<List<Purchase>>(emptyList())

    /** Products of the store config with their offers and owned purchases. */
    val skuDetailsLiveData = MutableLiveData<List<SkuDetailItem>>(emptyList())

    /** Owned purchases the billing client reports. */
    @get:JvmName("purchasesLiveData")
    val purchases = MutableLiveData<List<Purchase>>(emptyList())

    /**
     * Remembers whether the store config is a test one, and the subscription ids.
     */
    fun setSubscriptions(isTest: Boolean, subscriptions: List<String>) {
        isTestMode = isTest
        // Duplicate ids are dropped.
        subscriptionIds = subscriptions.distinct()
    }

    /**
     * One-time product ids; subscription ids are left out.
     */
    fun setProducts(products: List<String>) {
        // Needs setSubscriptions first: subscriptions [a, b] and products [b, c, c] give one-time
        // ids [c].
        inAppIds = products.filter { it !in subscriptionIds }.distinct()
    }

    /**
     * Replaces the product ids with the store items and queries them again.
     */
    fun updateProductIds(productIds: ArrayList<String>) {
        // The new ids are queried only if the client is ready; otherwise the status becomes
        // LOAD_PRODUCT_FAIL.
        setProducts(productIds)
        queryProducts()
    }

    fun setOrderTracking(enabled: Boolean) {
        orderTracking = enabled
    }

    /**
     * Starts the billing client; the cached premium state stands until the purchases are queried.
     * code is the raw resource of the verification service account (0: none, see
     * verifyPurchaseV2); purchases are checked by BillingExtension, not against billingKey.
     */
    fun connect(billingKey: String, code: Int) {
        secretId = code
        refreshPremiumState(isTestMode)
        // Uses the ids set so far; with none set, the product query reports success without
        // loading anything.
        startConnection(subscriptionIds, inAppIds)
    }

    fun startConnection(subs: List<String>, inapp: List<String>) {
        subscriptionIds = subs
        // The ids are replaced even when the client is already connected, but then no query runs
        // here, so they apply from the next queryProducts.
        inAppIds = inapp.filter { it !in subs }
        if (billingClient?.isReady == true) return
        setStatus(LoadStatus.LOADING)
        // A client that exists but is not ready is replaced by a new one.
        billingClient = BillingClient.newBuilder(application)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    setStatus(LoadStatus.CONNECTED)
                    // Both queries start together and may finish in either order.
                    queryProducts()
                    queryPurchases()
                } else {
                    setStatus(LoadStatus.CONNECT_FAIL)
                    // With no connection, the saved purchase is checked against the product list
                    // loaded so far, which may be empty.
                    checkPurchaseWhenErrorQuery(application, secretId, skuList(), preferenceStore)
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only the status changes: nothing reconnects here, and the next startConnection
                // builds a new client because isReady is false.
                setStatus(LoadStatus.STOP)
            }
        })
    }

    fun endConnection() {
        billingClient?.endConnection()
        billingClient = null
        setStatus(LoadStatus.STOP)
    }

    /**
     * release, refreshBilling and the aliases below only forward to the methods named.
     */
    fun release() = endConnection()

    fun refreshBilling() {
        queryProducts()
        queryPurchases()
    }

    fun reloadSkuList() = refreshBilling()

    fun checkPurchases() = queryPurchases()

    fun refreshPurchases() = queryPurchases()

    /**
     * Queries the subscription and one-time product details; a failed query marks the products
     * as not loaded.
     */
    fun queryProducts() {
        // Without a ready client nothing is queried and the product list stays as it was.
        val client = billingClient?.takeIf { it.isReady } ?: run {
            setStatus(LoadStatus.LOAD_PRODUCT_FAIL)
            return
        }
        // Product types with no ids are skipped: subscriptions [s1] and no one-time ids give one
        // group, so one callback.
        val groups = listOf(
            BillingClient.ProductType.SUBS to subscriptionIds,
            BillingClient.ProductType.INAPP to inAppIds
        ).filter { it.second.isNotEmpty() }
        // With no ids at all, success is reported at once and the product list is not changed.
        if (groups.isEmpty()) {
            setStatus(LoadStatus.LOAD_PRODUCT_SUCCESS)
            return
        }
        val found = mutableListOf<ProductDetails>()
        // Counts outstanding callbacks; they may come on other threads, so the counter and list
        // change only under the lock, and the callback that brings it to 0 calls onProductsLoaded
        // exactly once.
        var pending = groups.size
        var failed = false
        groups.forEach { (type, ids) ->
            val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
            }).build()
            client.queryProductDetailsAsync(params) { result, details ->
                synchronized(found) {
                    // A failed group adds nothing: if subscriptions load with 2 products and
                    // one-time products fail, those 2 items are published with LOAD_PRODUCT_FAIL.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) found.addAll(details)
                    else failed = true
                    if (--pending == 0) onProductsLoaded(found, failed)
                }
            }
        }
    }

    private fun onProductsLoaded(products: List<ProductDetails>, failed: Boolean) {
        val items = mutableListOf<SkuDetailItem>()
        // Kept in the configured order: subscriptions first, then one-time products
        val order = subscriptionIds + inAppIds
        loadedProducts = products.toList()
        // attachProductDetails fills items in configured order; an id missing from that order has
        // index -1 and sorts first. Order [s1, i1] with details [i1, s1] gives [s1, i1].
        attachProductDetails(items, products.sortedBy { order.indexOf(it.productId) })
        // Stored before the purchases are attached, so a purchase pass finishing now works on the
        // new list.
        skuItems = items
        // Purchases come from validPurchases, which stays empty until a verification pass has run.
        items.forEach { item -> item.purchases = purchasesOf(item.skuDetails.productId) }
        skuDetailsLiveData.postValue(items)
        setStatus(if (failed) LoadStatus.LOAD_PRODUCT_FAIL else LoadStatus.LOAD_PRODUCT_SUCCESS)
        // Premium is recomputed here only when an item already owns purchases; otherwise it is
        // left to onPurchasesLoaded.
        if (items.any { !it.purchases.isNullOrEmpty() }) updatePremium(items)
    }

    /**
     * Queries the owned subscriptions and one-time products, then verifies them and sets the
     * premium state. A failed query falls back to the saved purchase (BillingExtension).
     */
    fun queryPurchases() {
        // Without a ready client no purchase is queried and the premium state stays as it was.
        val client = billingClient?.takeIf { it.isReady } ?: run {
            setStatus(LoadStatus.LOAD_PURCHASE_FAIL)
            return
        }
        val owned = mutableListOf<Purchase>()
        val subs = mutableListOf<Purchase>()
        // Always two callbacks, one per product type, joined under the lock as in queryProducts.
        var pending = 2
        var failed = false
        listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).forEach { type ->
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(type).build()
            ) { result, list ->
                synchronized(owned) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Only completed purchases count; pending ones are ignored until a later
                        // query sees them purchased.
                        val bought = list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                        owned.addAll(bought)
                        // Subscriptions are also kept apart for subscriptionList.
                        if (type == BillingClient.ProductType.SUBS) subs.addAll(bought)
                    } else {
                        failed = true
                    }
                    if (--pending == 0) onPurchasesLoaded(owned, subs, failed)
                }
            }
        }
    }

    private fun onPurchasesLoaded(owned: List<Purchase>, subs: List<Purchase>, failed: Boolean) {
        // A failure of either type drops the whole pass: nothing is published and the saved
        // purchase is checked instead.
        if (failed) {
            setStatus(LoadStatus.LOAD_PURCHASE_FAIL)
            checkPurchaseWhenErrorQuery(application, secretId, skuList(), preferenceStore)
            return
        }
        // Verification runs on IO, one purchase after another, taking the first result of each
        // flow.
        viewModelScope.launch(Dispatchers.IO) {
            val valid = mutableListOf<Purchase>()
            var verified = true
            owned.forEach { purchase ->
                // A VerifyException (no answer from the verification service) leaves the purchase
                // unverified, so the reload loop queries it again.
                val result = try {
                    verifyPurchaseV2(
                        preferenceStore, application, secretId, purchase, true,
                        isOneTimeProduct(purchase.products.lastOrNull())
                    ).first()
                } catch (e: VerifyException) {
                    verified = false
                    null
                }
                when (result?.verifyStatus) {
                    // Verified or ignored purchases count as owned and are acknowledged.
                    VerifyStatus.VERIFY_SUCCESS, VerifyStatus.VERIFY_IGNORE -> {
                        valid.add(purchase)
                        acknowledge(purchase)
                    }
                    // Failed purchases are posted for the warnings and left out of the owned list.
                    VerifyStatus.VERIFY_FAIL, VerifyStatus.VERIFY_SKIP_RETRY -> verifyResultLiveData.postValue(result)
                    else -> {}
                }
            }
            purchaseVerified = verified
            validPurchases = valid
            // The purchases LiveData holds only purchases that passed verification.
            purchases.postValue(valid)
            subscriptionList.postValue(subs.filter { it in valid })
            // Premium is computed from the products loaded so far; if none have loaded yet, no
            // item matches and premium is set false until onProductsLoaded, which reads
            // validPurchases stored above, sets it again.
            val items = skuList()
            // skuList copies the list, not its items, so these purchases also show on the items
            // held in skuItems.
            items.forEach { item -> item.purchases = valid.filter { it.products.contains(item.skuDetails.productId) } }
            skuDetailsLiveData.postValue(items)
            updatePremium(items)
            // Ready is posted even when some verification got no answer; isPurchaseVerified tells
            // the two apart.
            readyLiveData.postValue(true)
        }
    }

    /**
     * Premium when a product of the store config has a verified owned purchase: that product is
     * saved and marked as the premium one (BillingExtension); with none, the saved one is cleared.
     */
    private fun updatePremium(items: List<SkuDetailItem>) {
        // The last owned item in configured order wins: with [monthly, yearly, lifetime] and
        // yearly and lifetime owned, lifetime is the premium item.
        val premiumItem = items.lastOrNull { !it.purchases.isNullOrEmpty() }
        setPremium(premiumItem != null)
        savePurchaseToPreferences(premiumItem, preferenceStore)
        updateProductsSafely(items, premiumItem?.skuDetails?.productId)
    }

    private fun acknowledge(purchase: Purchase) {
        // Purchases already acknowledged are skipped; the acknowledge result is not checked.
        if (purchase.isAcknowledged) return
        billingClient?.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        ) {}
    }

    /**
     * Purchases made in the billing flow are logged with the store screen that showed them, then
     * the owned purchases are queried again.
     */
    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        // Cancelled or failed flows log nothing and do not query again.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || list.isNullOrEmpty()) return
        list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
            val productId = purchase.products.lastOrNull().orEmpty()
            logPaymentEvent(
                VulcanInAppPurchase(
                    pageName, dsName, itemName, dsCondition,
                    extraInfo + billingMapData +
                            (if (orderTracking) mapOf("order_id" to purchase.orderId.orEmpty()) else emptyMap()),
                    productId, purchase.purchaseState.toString(),
                    if (isOneTimeProduct(productId)) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
                ),
                isOneTimeProduct(productId)
            )
        }
        // The new purchase is verified and acknowledged by the purchase pass this starts.
        queryPurchases()
    }

    /**
     * The billing flow for a product. oldSku names the subscription being replaced (its product
     * id or purchase token); its purchase token goes into the update params.
     */
    fun launchPurchase(activity: Activity, skuDetail: SkuDetailItem, oldSku: String? = null) {
        // Without a ready client the flow does not start and nothing is reported.
        val client = billingClient?.takeIf { it.isReady } ?: return
        val details = skuDetail.skuDetails
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        val isSubscription = details.productType == BillingClient.ProductType.SUBS
        if (isSubscription) {
            // The offer token comes from the item's offers, or from all offers of the details when
            // the item has none.
            productParams.setOfferToken(
                leastPricedOfferToken(skuDetail.offers.ifEmpty { details.subscriptionOfferDetails.orEmpty() })
            )
        }
        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build()))
        // The old purchase is looked up among verified purchases by product id or purchase token.
        val oldPurchase = purchases.value?.firstOrNull {
            oldSku != null && (it.products.contains(oldSku) || it.purchaseToken == oldSku)
        }
        // Replacement applies only when switching to a different subscription; buying the same one
        // again starts a plain flow.
        if (isSubscription && oldPurchase != null && !oldPurchase.products.contains(details.productId)) {
            flowParams.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchase.purchaseToken)
                    .setSubscriptionReplacementMode(
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                    )
                    .build()
            )
        }
        client.launchBillingFlow(activity, flowParams.build())
    }

    fun launchBillingFlow(activity: Activity, skuDetail: SkuDetailItem, oldSku: String? = null) =
        launchPurchase(activity, skuDetail, oldSku)

    fun purchase(activity: Activity, skuDetail: SkuDetailItem, oldSku: String? = null) =
        launchPurchase(activity, skuDetail, oldSku)

    fun subscribeWithOffer(activity: Activity, skuDetail: SkuDetailItem, oldSku: String? = null) =
        launchPurchase(activity, skuDetail, oldSku)

    fun upgradePurchase(activity: Activity, skuPurchase: SkuDetailItem, oldSubProduct: String? = null) =
        launchPurchase(activity, skuPurchase, oldSubProduct)

    fun purchaseSubscription(activity: Activity, sku: SkuDetailItem, oldSkuToken: String? = null) =
        launchPurchase(activity, sku, oldSkuToken)

    /**
     * Play's subscription page for an owned auto-renewing product; null for any other product.
     */
    fun getManageSubscriptionIntent(productId: String?): Intent? {
        // Only owned auto-renewing products get a page; a null id matches no purchase and gives
        // null.
        val owned = purchases.value?.any { it.isAutoRenewing && it.products.contains(productId) } == true
        if (!owned) return null
        return Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions?sku=$productId&package=${application.packageName}")
        )
    }

    /**
     * A tap on an owned auto-renewing product opens its subscription management.
     */
    fun manageSubscription(productId: String?) {
        getManageSubscriptionIntent(productId)?.let {
            // NEW_TASK is needed because the application context starts the activity outside any
            // activity task.
            application.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Each of these opens subscription management through manageSubscription; none starts a
     * billing flow.
     */
    fun purchaseById(productId: String?) = manageSubscription(productId)
    fun buyProduct(skuId: String?) = manageSubscription(skuId)
    fun purchaseInApp(productId: String?) = manageSubscription(productId)
    fun subscribe(productId: String?) = manageSubscription(productId)
    fun buy(productId: String?) = manageSubscription(productId)
    fun queryProduct(productId: String?) = manageSubscription(productId)
    fun startPurchaseById(productId: String?) = manageSubscription(productId)
    fun purchaseProduct(productId: String?) = manageSubscription(productId)
    fun handleOwnedProduct(productId: String?) = manageSubscription(productId)
    fun handleSkuPurchase(productId: String?) = manageSubscription(productId)

    /**
     * The intent a trial reminder opens: Play's subscription page, from outside an activity.
     */
    fun createTrialIntent(productId: String?): Intent {
        // Without a product id the general subscriptions page opens.
        val uri = if (productId.isNullOrEmpty()) "https://play.google.com/store/account/subscriptions"
        else "https://play.google.com/store/account/subscriptions?sku=$productId&package=${application.packageName}"
        return Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Consumes a purchase; the LiveData answers whether it was consumed.
     */
    fun consumePurchase(purchase: Purchase): LiveData<Boolean> {
        val consumed = MutableLiveData<Boolean>()
        // Without a ready client the answer false is set at once; otherwise it is posted when the
        // consume callback arrives.
        val client = billingClient?.takeIf { it.isReady } ?: return consumed.apply { value = false }
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
            consumed.postValue(result.responseCode == BillingClient.BillingResponseCode.OK)
        }
        return consumed
    }

    /**
     * Keeps the store screen that is showing, for the events logged after a purchase.
     */
    fun setupScreen(
        screenName: String,
        screenType: String,
        isAutoShow: Boolean,
        dsCondition: String?,
        additionalInfo: String,
        extraInfo: Map<String, String>?
    ) {
        // Null screen conditions and extras are stored as empty; isAutoShow is not kept.
        pageName = screenName
        dsName = screenType
        this.dsCondition = dsCondition.orEmpty()
        itemName = additionalInfo
        this.extraInfo = extraInfo.orEmpty()
    }

    fun trackZennoToShow(screenName: String, screenType: String, isAutoShow: Boolean, dsCondition: String?, additionalInfo: String, extraInfo: Map<String, String>?) =
        setupScreen(screenName, screenType, isAutoShow, dsCondition, additionalInfo, extraInfo)

    fun initialize(screenName: String, screenType: String, isAutoShow: Boolean, dsCondition: String?, additionalInfo: String, extraInfo: Map<String, String>?) =
        setupScreen(screenName, screenType, isAutoShow, dsCondition, additionalInfo, extraInfo)

    fun logStoreShown(screenName: String, screenType: String, isAutoShow: Boolean, dsCondition: String?, additionalInfo: String, extraInfo: Map<String, String>?) =
        setupScreen(screenName, screenType, isAutoShow, dsCondition, additionalInfo, extraInfo)

    fun onStoreShown(screenName: String, screenType: String, isAutoShow: Boolean, dsCondition: String?, additionalInfo: String, extraInfo: Map<String, String>?) =
        setupScreen(screenName, screenType, isAutoShow, dsCondition, additionalInfo, extraInfo)

    fun logPurchaseClick(screenName: String, screenType: String, isAutoShow: Boolean, dsCondition: String?, additionalInfo: String, extraInfo: Map<String, String>?) =
        setupScreen(screenName, screenType, isAutoShow, dsCondition, additionalInfo, extraInfo)

    /**
     * The arguments are shifted: fromScreen becomes the page name, screenName the screen type and
     * configName the item name.
     */
    fun initScreen(fromScreen: String, screenName: String, isAutoShow: Boolean, dsCondition: String?, configName: String, extraInfo: Map<String, String>?) =
        setupScreen(fromScreen, screenName, isAutoShow, dsCondition, configName, extraInfo)

    // Status for BaseApplication's warnings and the reload loop
    fun purchaseStatus(): LiveData<PurchaseStatusHolder> = statusLiveData
    fun purchaseStatusLiveData(): MutableLiveData<PurchaseStatusHolder> = statusLiveData
    fun billingResult(): LiveData<PurchaseStatusHolder> = statusLiveData
    fun verifyResults(): MutableLiveData<VerifyResult> = verifyResultLiveData

    /** True once the owned purchases have been loaded and verified. */
    fun billingReady(): LiveData<Boolean> = readyLiveData
    /**
     * The same LiveData as billingReady.
     */
    fun shouldRefresh(): LiveData<Boolean> = readyLiveData
    fun isPurchaseVerified(): Boolean = purchaseVerified
    /**
     * Subscriptions first, then one-time ids, the order onProductsLoaded sorts by.
     */
    fun productIds(): List<String> = subscriptionIds + inAppIds

    private fun setStatus(status: LoadStatus) {
        // The same holder is changed in place and posted again; postValue works from any thread,
        // and several quick posts can merge so observers see only the last status.
        val holder = statusLiveData.value ?: PurchaseStatusHolder()
        holder.setLoadStatus(status)
        statusLiveData.postValue(holder)
    }

    // Product list
    val skuDetailList: LiveData<List<SkuDetailItem>> get() = skuDetailsLiveData
    fun skuDetailList(): LiveData<List<SkuDetailItem>> = skuDetailsLiveData
    fun skus(): LiveData<List<SkuDetailItem>> = skuDetailsLiveData
    fun skuDetails(): LiveData<List<SkuDetailItem>> = skuDetailsLiveData
    fun getSkuDetailsList(): LiveData<List<SkuDetailItem>> = skuDetailsLiveData
    fun getProductList(): LiveData<List<SkuDetailItem>> = skuDetailsLiveData

    /**
     * A new list holding the same item objects as skuItems.
     */
    private fun skuList(): MutableList<SkuDetailItem> = skuItems.toMutableList()

    // Owned purchases
    fun purchases(): MutableLiveData<List<Purchase>> = purchases
    fun getPurchases(): MutableLiveData<List<Purchase>> = purchases
    val purchaseList: LiveData<List<Purchase>> get() = purchases
    fun purchaseList(): LiveData<List<Purchase>> = purchases
    val purchaseResult: LiveData<List<Purchase>> get() = purchases
    @get:JvmName("ownedPurchasesLiveData")
    val ownedPurchases: LiveData<List<Purchase>> get() = purchases
    fun getOwnedPurchases(): LiveData<List<Purchase>> = purchases
    fun ownedPurchaseList(): LiveData<List<Purchase>> = purchases
    @get:JvmName("activePurchasesLiveData")
    val activePurchases: LiveData<List<Purchase>> get() = purchases
    fun getActivePurchases(): LiveData<List<Purchase>> = purchases
    fun getPurchaseHistory(): LiveData<List<Purchase>> = purchases

    /** Owned subscriptions. */
    fun subscriptions(): LiveData<List<Purchase>> = subscriptionList

    // Premium state
    fun isPremium(): Boolean = premium

    /**
     * The JVM name keeps this getter apart from the isPremium() function, whose signature it would
     * otherwise share.
     */
    @get:JvmName("premium")
    val isPremium: Boolean get() = premium

    /**
     * Only the in-memory flag changes; the cache and premiumValue are not written here.
     */
    fun setPremium(value: Boolean) {
        premium = value
    }

    fun premiumCache(): PremiumCache = premiumCache
    fun premiumLiveData(): MutableLiveData<Boolean> = premiumValue
    fun getPremium(): LiveData<Boolean> = premiumValue
    fun isPremiumMode(): LiveData<Boolean> = premiumValue
    fun isSubscribed(): Boolean = isPremium()
    fun hasActiveSubscription(): Boolean = isPremium()
    fun hasPurchased(): Boolean = isPremium()

    // Product metadata
    /** Subscriptions, whose every offer (free trials included) may be offered. */
    fun premiumProductIds(): List<String> = subscriptionIds

    /**
     * Empty for a product whose details have not loaded or that has no subscription offers.
     */
    fun offerDetailsOf(productId: String): List<ProductDetails.SubscriptionOfferDetails> =
        productDetailsOf(productId)?.subscriptionOfferDetails.orEmpty()

    /** Base plans only (offers without an offer id). */
    fun skuDetailsOf(productId: String): List<ProductDetails.SubscriptionOfferDetails> =
        offerDetailsOf(productId).filter { it.offerId == null }

    /**
     * True for a loaded INAPP product or any id listed as one-time, so it answers before the
     * details load.
     */
    fun isOneTimeProduct(productId: String?): Boolean =
        productDetailsOf(productId)?.productType == BillingClient.ProductType.INAPP ||
                (productId != null && productId in inAppIds)

    private fun productDetailsOf(productId: String?): ProductDetails? =
        loadedProducts.firstOrNull { it.productId == productId }

    /**
     * Reads the verified purchases of the last verification pass.
     */
    private fun purchasesOf(productId: String): List<Purchase> =
        validPurchases.filter { it.products.contains(productId) }

    /**
     * The last premium state written from verified purchases, read back at start.
     */
    class PremiumCache(context: Context) {
        /**
         * One boolean under "is_premium", false when never written.
         */
        private val preferences = context.getSharedPreferences("billing_premium", Context.MODE_PRIVATE)

        fun isPremium(): Boolean = preferences.getBoolean("is_premium", false)

        fun setPremium(value: Boolean) {
            // apply writes in the background; a read right after sees the new value from memory.
            preferences.edit().putBoolean("is_premium", value).apply()
        }
    }
}
