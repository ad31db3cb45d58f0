/*
 * Merges queried product details and purchases into lists, derives price, period and trial data
 * from product offers, and verifies purchase tokens against the Android Publisher API to set
 * premium state. When a query fails, checkPurchaseWhenErrorQuery reads the stored PurchaseInfo and
 * runs verifyPurchaseV4 on the IO dispatcher. It then sets premium, clears the stored record if
 * premium was lost, and calls updateProductsSafely. That call marks the SkuDetailItems and pushes
 * premium state to the cache and LiveData. verifyPurchaseV2 checks an order key in preferences
 * before any network call and writes that key after a successful check. Each verify flow builds
 * credentials from a raw resource on every call and emits one VerifyResult, except that V2
 * rethrows non-JSON failures as VerifyException.
 */
package app.billing

import android.content.Context
import android.util.Log
import app.config.PreferenceKeys
import gba.game.emulator.metaverse.R
import app.tracking.BillingViewModel
import app.ads.isProUser
import app.tracking.PreferenceStore
import app.reload.getPreferences
import app.reload.isNull
import app.reload.logError
import app.reload.recordError
import app.billing2.PurchaseInfo
import app.billing2.LoadStatus
import app.billing2.PurchaseStateValue
import app.billing2.PurchaseTypeValue
import app.billing2.PaymentStateValue
import app.billing2.VerifyException
import app.billing2.VerifyResult
import app.billing2.VerifyStatus
import app.billing2.SkuDetailItem
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.androidpublisher.AndroidPublisher
import com.google.api.services.androidpublisher.model.ProductPurchase
import com.google.api.services.androidpublisher.model.SubscriptionPurchase
import com.google.auth.http.HttpCredentialsAdapter
import com.google.auth.oauth2.GoogleCredentials
import java.text.NumberFormat
import java.util.Currency
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Appends one SkuDetailItem for each product whose productId no existing item has, so repeated
 * queries add no duplicates. Example: with an item for A already present and products [A, B], only
 * B is added. Offers come from offerDetailsOf for ids in premiumProductIds and from skuDetailsOf
 * for the rest. A null or empty products list leaves skuDetails unchanged.
 */
fun BillingViewModel.attachProductDetails(
    skuDetails: MutableList<SkuDetailItem>,
    products: List<ProductDetails>
) {
    if (!products.isNull() && products.isNotEmpty()) {
        val filteredProducts = products.filter { productDetailsItem ->
            skuDetails.firstOrNull {
                // Existing items with null skuDetails never match, so they never block a product
                // from being added.
                !productDetailsItem.isNull() &&
                        !it.isNull() &&
                        !it.skuDetails.isNull() &&
                        it.skuDetails.productId == productDetailsItem.productId
            } == null
        }
        skuDetails.addAll(filteredProducts.map {
            SkuDetailItem(
                it,
                if (premiumProductIds().contains(it.productId))
                    offerDetailsOf(it.productId).toMutableList()
                else
                    skuDetailsOf(it.productId).toMutableList()
            )
        })
    }
}


/**
 * Deduplicates by purchaseToken, so a purchase whose token is already in parent is dropped; null
 * entries in parent are skipped when comparing.
 */
fun addPurchaseIfAbsent(parent: MutableList<Purchase>, child: Purchase) {
    if (parent.firstOrNull {
            !it.isNull() && it.purchaseToken == child.purchaseToken
        } == null
    ) parent.add(child)
}

@Suppress("NOTHING_TO_INLINE")
inline fun addAllNewPurchases(parent: MutableList<Purchase>, it: List<Purchase>?) {
    parent.addAll(
        it?.filter { iterator ->
            parent.firstOrNull {
                !it.isNull() && !iterator.isNull() && iterator.purchaseToken == it.purchaseToken
            } == null
        }.orEmpty()
    )
}


/**
 * Re-verifies the stored purchase token in the background; nothing runs when the stored token is
 * null or empty. The last stored product id serves as the sku, and isOneTimeProduct chooses
 * between the products and subscriptions endpoints.
 */
fun BillingViewModel.checkPurchaseWhenErrorQuery(
    context: Context,
    secret: Int,
    skuDetailList: MutableList<SkuDetailItem>,
    sharePreference: PreferenceStore
) {
    var purchaseInfo = sharePreference.getPurchaseInfo()
    if (!purchaseInfo.purchaseToken.isNullOrEmpty()) {
        CoroutineScope(Dispatchers.IO).launch {
            verifyPurchaseV4(
                context,
                secret,
                purchaseInfo.products?.lastOrNull(),
                purchaseInfo.purchaseToken,
                isOneTimeProduct(purchaseInfo.products?.lastOrNull())
            ).catch {
                // Any exception thrown upstream becomes VERIFY_IGNORE, which the next step counts
                // as premium, so a failed check keeps the current premium state on.
                emit(VerifyResult(VerifyStatus.VERIFY_IGNORE))
            }.collect {
                try {
                    // Premium is set for SUCCESS or IGNORE. A secretID of 0 or any non-API error
                    // in verifyPurchaseV4 therefore leaves the user premium.
                    this@checkPurchaseWhenErrorQuery.setPremium(
                        it.getStatus() == VerifyStatus.VERIFY_SUCCESS ||
                                it.getStatus() == VerifyStatus.VERIFY_IGNORE
                    )

                    // On loss of premium the stored record is overwritten with an empty
                    // PurchaseInfo and read again, so updateProductsSafely gets the cleared record
                    // instead of the old product id.
                    if (!isPremium()) {
                        savePurchaseToPreferences(null, sharePreference)
                        purchaseInfo = sharePreference.getPurchaseInfo()
                    }

                    updateProductsSafely(skuDetailList, purchaseInfo.products?.lastOrNull())
                } catch (e: Exception) {
                    e.fillInStackTrace()
                }
            }
        }
    }
}

/**
 * With debug true, premium is forced off; otherwise it comes from the cache. postValue lets this
 * be called off the main thread.
 */
fun BillingViewModel.refreshPremiumState(debug: Boolean = false) {
    this.setPremium(
        if (debug)
            false
        else
            premiumCache().isPremium()
    )
    premiumLiveData().postValue(
        isPremium()
    )
}

/**
 * Returns the formatted price string, not a token. For INAPP it uses the one-time offer; otherwise
 * it uses the last pricing phase of the first subscription offer. Missing data gives an empty
 * string.
 */
val ProductDetails.offerToken: String
    get() {
        return if (productType == BillingClient.ProductType.INAPP) {
            oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
        } else {
            subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice.orEmpty()
        }
    }

/**
 * Formats priceMicros / 1e6 with the currency's default fraction digits and appends the ISO code
 * with no space. Example: 1990000 micros in USD gives "1.99USD", with the decimal separator taken
 * from the default locale. Currency.getInstance throws on an empty or unknown code.
 */
val ProductDetails.formattedPrice: String
    get() {
        val formatter = NumberFormat.getInstance().apply {
            val currency = Currency.getInstance(this@formattedPrice.priceCurrencyCode)
            maximumFractionDigits = currency.defaultFractionDigits
            setCurrency(currency)
        }
        return "${formatter.format(priceMicros / 1E06F)}${formatter.currency.currencyCode}"
    }

/**
 * Billing period of the first zero-priced phase in the first subscription offer, or an empty
 * string when there is no such phase.
 */
val ProductDetails.freeTrialPeriod: String
    get() {
        return subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.find {
            it.priceAmountMicros == 0L
        }?.billingPeriod.orEmpty()
    }

/**
 * Price as a Double. Example: 2490000 micros gives 2.49. The price is 0.0 when no price data
 * exists.
 */
val ProductDetails.priceValue: Double
    get() {
        NumberFormat.getInstance().apply {
            val currency = Currency.getInstance(this@priceValue.priceCurrencyCode)
            maximumFractionDigits = currency.defaultFractionDigits
            setCurrency(currency)
        }
        return priceMicros / 1E06
    }

/**
 * Uses the same offer and phase choice as priceCurrencyCode and offerToken, so price and currency
 * always describe the same phase. Missing data gives 0.
 */
val ProductDetails.priceMicros: Long
    get() {
        return if (productType == BillingClient.ProductType.INAPP) {
            oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
        } else {
            subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.priceAmountMicros ?: 0L
        }
    }

val ProductDetails.priceCurrencyCode: String
    get() {
        return if (productType == BillingClient.ProductType.INAPP) {
            oneTimePurchaseOfferDetails?.priceCurrencyCode.orEmpty()
        } else {
            subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.priceCurrencyCode.orEmpty()
        }
    }

/**
 * Billing period of the last non-zero phase, which skips a leading free phase. Example: phases
 * [free P1W, paid P1M] give "P1M".
 */
val ProductDetails.recurringPeriod: String
    get() {
        return subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.findLast {
            it.priceAmountMicros != 0L
        }?.billingPeriod.orEmpty()
    }

/**
 * For INAPP, true only when the one-time price is zero. Otherwise, true only when the first phase
 * of the first subscription offer is free. A missing offer gives false, since null is not equal to
 * 0L.
 */
val ProductDetails.isFreeTrial: Boolean
    get() {
        return if (
            (
                    (productType == BillingClient.ProductType.INAPP)
                            .takeIf {
                                true
                            }
            ) == true
        ) {
            oneTimePurchaseOfferDetails?.priceAmountMicros == 0L
        } else {
            subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros == 0L
        }
    }

fun BillingViewModel.isPurchased(purchasesList: List<Purchase>?): Boolean = false

/**
 * Scans every phase of every offer and keeps the token of the offer holding the single cheapest
 * phase. Example: offers X [0, 5000000] and Y [3000000] give X, because its free phase wins. The
 * strict < keeps the earlier offer on ties. A null or empty list returns an empty string.
 */
fun leastPricedOfferToken(offerDetails: List<ProductDetails.SubscriptionOfferDetails>?): String {
    var leastPricedOfferToken = String()
    if (!offerDetails.isNullOrEmpty()) {
        var leastPricedOffer: ProductDetails.SubscriptionOfferDetails
        var lowestPrice = Long.MAX_VALUE
        for (offer in offerDetails) {
            for (pricingPhase in offer.pricingPhases.pricingPhaseList) {
                if (pricingPhase.priceAmountMicros < lowestPrice) {
                    lowestPrice = pricingPhase.priceAmountMicros
                    leastPricedOffer = offer
                    leastPricedOfferToken = leastPricedOffer.offerToken
                }
            }
        }
    }
    return leastPricedOfferToken
}

/**
 * Rebuilds each item's offers with the same rule as attachProductDetails. It sets localPremium
 * only on items whose id equals productPremium, so a null productPremium clears the flag on every
 * item. Items that are null or have null skuDetails are left untouched.
 */
fun BillingViewModel.markPremiumProducts(
    skuDetails: List<SkuDetailItem>,
    productPremium: String? = null
) {
    Log.d("BillingClientManager", "productPremium $productPremium")
    skuDetails.filter { !it.isNull() && !it.skuDetails.isNull() }.forEach {
        val productId = it.skuDetails.productId
        it.offers = (
            if (premiumProductIds().contains(productId))
                offerDetailsOf(productId).toMutableList()
            else
                skuDetailsOf(productId).toMutableList()
        )
        it.localPremium = productId == productPremium
    }
}

/**
 * A non-null item saves a PurchaseInfo built from its last purchase and its skuDetails. A null
 * item saves an empty PurchaseInfo, which clears the stored purchase.
 */
fun savePurchaseToPreferences(
    item: SkuDetailItem?,
    sharePreference: PreferenceStore,
) = item?.let { itemNotNull ->
    sharePreference.savePurchaseInfo(
        PurchaseInfo.fromPurchase(
            itemNotNull.purchases?.lastOrNull(),
            itemNotNull.skuDetails
        )
    )
} ?: sharePreference.savePurchaseInfo(
    PurchaseInfo()
)

/**
 * Marks the items first, then copies the view model's premium flag to the cache, then posts it to
 * LiveData and reports a successful load. Any exception stops the remaining steps and is
 * swallowed.
 */
fun BillingViewModel.updateProductsSafely(
    skuDetails: List<SkuDetailItem>,
    productIdPremium: String?,
) {
    try {

        markPremiumProducts(
            skuDetails,
            productIdPremium
        )

        premiumCache().setPremium(
            isPremium()
        )

        premiumLiveData().postValue(
            isPremium()
        )

        purchaseStatusLiveData().apply {
            // The current status object is changed in place and posted again so that observers are
            // notified. If there is no current value, null is posted.
            value?.setLoadStatus(
                LoadStatus.LOAD_PURCHASE_SUCCESS
            )
            postValue(value)
        }
    } catch (e: Exception) {
        e.fillInStackTrace()
    }
}

/**
 * Runs checks in a fixed order: the secret and checkSecret gate, a null purchase, the order id
 * pattern, the locally saved order key, and only then the network call. The first check that
 * decides ends the flow.
 */
@Suppress("DEPRECATION")
fun verifyPurchaseV2(
    sharePreference: PreferenceStore,
    context: Context,
    secretID: Int,
    purchase: Purchase?,
    checkSecret: Boolean,
    purchaseState: Boolean
) = flow<VerifyResult> {
    // Without a secret, or with checkSecret false, the order id alone decides and no network call
    // is made. An empty id or one accepted by isGpaOrder gives IGNORE; any other id gives FAIL.
    if (secretID == 0 || !checkSecret) {
        if (purchase?.orderId.isNullOrEmpty() || isGpaOrder(purchase?.orderId)) {
            emit(VerifyResult(VerifyStatus.VERIFY_IGNORE))
        } else {
            emit(
                VerifyResult(
                    VerifyStatus.VERIFY_FAIL,
                    result = context.getString(R.string.string_payment_failed)
                )
            )
        }
        return@flow
    }
    // A null purchase still gives IGNORE when a secret is available.
    if (purchase == null) {
        emit(VerifyResult(VerifyStatus.VERIFY_IGNORE))
        return@flow
    }
    val hasOrderId = !purchase.orderId.isNullOrEmpty()
    if (hasOrderId) {
        //Nhung don hang co orderId khong phai la don hang that su da duoc thanh toan => return
        if (!isGpaOrder(purchase.orderId)) {
            emit(
                VerifyResult(
                    VerifyStatus.VERIFY_FAIL,
                    result = context.getString(R.string.string_payment_failed)
                )
            )
            return@flow
        }
    }
    val purchaseOrderKey = PreferenceKeys.purchaseOrderKey()

    val savedOrderId = (
        sharePreference.getPreferenceContext().getPreferences()
    ).getString(
        purchaseOrderKey,
        ""
    ).orEmpty()

    // The saved value may be an order id or a purchase token, since a successful check stores
    // orderId and falls back to the token.
    val orderValid = savedOrderId == purchase.orderId || savedOrderId == purchase.purchaseToken

    // Verify cho truong hop don hang co orderId giong hoac khong giong orderId da luu lan truoc
    // Don hang co orderId giong voi orderId da luu lan truoc => duoc verify khong can check secret
    if (savedOrderId.isNotEmpty() && orderValid) {
        emit(VerifyResult(VerifyStatus.VERIFY_SUCCESS))
        return@flow
    }
    try {
        val HTTP_TRANSPORT = NetHttpTransport()
        val JSON_FACTORY = JacksonFactory.getDefaultInstance()

        val inputStream = context.resources.openRawResource(secretID)
        val credential = GoogleCredentials.fromStream(inputStream)
            .createScoped(listOf("https://www.googleapis.com/auth/androidpublisher"))
        val requestInitializer = HttpCredentialsAdapter(credential)
        val service = AndroidPublisher.Builder(HTTP_TRANSPORT, JSON_FACTORY, requestInitializer)
            .build()

        val productsService = service.purchases().products()
        // Both requests are built, but only one is executed: purchaseState true queries the
        // products endpoint and false queries the subscriptions endpoint.
        val productRequest = productsService.get(
            purchase.packageName,
            purchase.products.lastOrNull(),
            purchase.purchaseToken
        )

        val subscriptionService = service.purchases().subscriptions()
        val subRequest = subscriptionService.get(
            purchase.packageName,
            purchase.products.lastOrNull(),
            purchase.purchaseToken
        )
        val productPurchase: ProductPurchase?
        val subsPurchase: SubscriptionPurchase?

        if (purchaseState) {
            productPurchase = productRequest.execute() as ProductPurchase
            subsPurchase = null
        } else {
            productPurchase = null
            subsPurchase = subRequest.execute() as SubscriptionPurchase
        }

        // An empty response model from the executed request counts as a failed check.
        if ((subsPurchase == null || subsPurchase.isEmpty())
            && (productPurchase == null || productPurchase.isEmpty())
        ) {
            emit(
                VerifyResult(
                    VerifyStatus.VERIFY_FAIL,
                    result = context.getString(R.string.string_verify_fail)
                )
            )
            return@flow
        }

        // Stores the token under purchaseStateKey only when the subscription paymentState is 2,
        // and otherwise writes an empty string. This happens before the state check below, so it
        // also runs for results that end in SKIP_RETRY.
        sharePreference.putString(
            key = PreferenceKeys.purchaseStateKey(),
            value = if (subsPurchase?.paymentState == 2) purchase.purchaseToken else ""
        )

        // Fields from the response that was not fetched default to -1 before they are mapped by
        // fromValue and fromCode.
        val paymentState = subsPurchase?.paymentState ?: -1
        val purchaseStateValue = productPurchase?.purchaseState ?: -1
        val purchaseType = subsPurchase?.purchaseType ?: (productPurchase?.purchaseType ?: -1)

        // Only subscription paymentState 1 or 2, or product purchaseState 0, passes. Anything else
        // returns SKIP_RETRY without saving the order key.
        if (!(subsPurchase?.paymentState == 1
                    || subsPurchase?.paymentState == 2
                    || productPurchase?.purchaseState == 0)
        ) {
            emit(
                VerifyResult(
                    VerifyStatus.VERIFY_SKIP_RETRY,
                    result = context.getString(R.string.string_verify_fail)
                )
            )
            return@flow
        }

        // Saving the key lets later calls for the same order succeed at the saved-order check
        // without a network call.
        sharePreference.putString(
            key = purchaseOrderKey,
            value = purchase.orderId ?: purchase.purchaseToken
        )

        emit(
            VerifyResult(
                VerifyStatus.VERIFY_SUCCESS,
                paymentState = PaymentStateValue.fromValue(paymentState),
                purchaseState = PurchaseStateValue.fromValue(purchaseStateValue),
                purchaseType = PurchaseTypeValue.fromCode(purchaseType)
            )
        )
    } catch (ge: Exception) {
        // Every failure is logged and recorded. Non-JSON errors, such as I/O or credential
        // problems, are rethrown as VerifyException to the collector, while JSON API errors end in
        // FAIL.
        ge.message?.let {
            it.logError()
        }

        recordError(RuntimeException("VerifyPurchaseV2 Exception, just ignore! ${ge.message}"))

        if (ge !is GoogleJsonResponseException) {
            throw VerifyException()
        }

        emit(
            VerifyResult(
                VerifyStatus.VERIFY_FAIL,
                result = context.getString(R.string.string_verify_fail)
            )
        )
    }
}


/**
 * True only when the order id contains the marker text; a null id gives false.
 */
fun isGpaOrder(orderId: String?): Boolean = orderId?.contains("GPA") == true

/**
 * Works like verifyPurchaseV2's network path but reads and writes no preferences and takes the
 * package name from context. A secretID of 0 gives IGNORE, an empty token gives FAIL, and a
 * non-passing state gives FAIL rather than SKIP_RETRY.
 */
fun verifyPurchaseV4(
    context: Context,
    secretID: Int,
    sku: String?,
    token: String?,
    purchaseState: Boolean
) = flow<VerifyResult> {
    if (secretID == 0) {
        emit(
            VerifyResult(
                VerifyStatus.VERIFY_IGNORE
            )
        )
        return@flow
    }

    if (token.isNullOrEmpty()) {
        emit(
            VerifyResult(
                VerifyStatus.VERIFY_FAIL
            )
        )
        return@flow
    }

    try {
        val APPLICATION_NAME = context.packageName
        val HTTP_TRANSPORT = NetHttpTransport()
        val JSON_FACTORY = JacksonFactory.getDefaultInstance()

        val inputStream = context.resources.openRawResource(secretID)
        val credential = GoogleCredentials.fromStream(inputStream)
            .createScoped(listOf("https://www.googleapis.com/auth/androidpublisher"))
        val requestInitializer = HttpCredentialsAdapter(credential)
        val service = AndroidPublisher.Builder(HTTP_TRANSPORT, JSON_FACTORY, requestInitializer)
            .build()

        val productsService = service.purchases().products()
        val productRequest = productsService.get(APPLICATION_NAME, sku, token)

        val subscriptionService = service.purchases().subscriptions()
        val subRequest = subscriptionService.get(APPLICATION_NAME, sku, token)

        val productPurchase: ProductPurchase?
        val subsPurchase: SubscriptionPurchase?

        if (purchaseState) {
            productPurchase = productRequest.execute() as ProductPurchase
            subsPurchase = null
        } else {
            productPurchase = null
            subsPurchase = subRequest.execute() as SubscriptionPurchase
        }

        if ((subsPurchase == null || subsPurchase.isEmpty())
            && (productPurchase == null || productPurchase.isEmpty())
        ) {
            emit(
                VerifyResult(
                    VerifyStatus.VERIFY_FAIL
                )
            )
            return@flow
        }

        val paymentState = subsPurchase?.paymentState ?: -1
        val purchaseStateValue = productPurchase?.purchaseState ?: -1
        val purchaseType = subsPurchase?.purchaseType ?: (productPurchase?.purchaseType ?: -1)

        if (!(subsPurchase?.paymentState == 1
                    || subsPurchase?.paymentState == 2
                    || productPurchase?.purchaseState == 0)
        ) {
            emit(
                VerifyResult(
                    VerifyStatus.VERIFY_FAIL
                )
            )
            return@flow
        }

        emit(
            VerifyResult(
                VerifyStatus.VERIFY_SUCCESS,
                paymentState = PaymentStateValue.fromValue(paymentState),
                purchaseState = PurchaseStateValue.fromValue(purchaseStateValue),
                purchaseType = PurchaseTypeValue.fromCode(purchaseType)
            )
        )
    } catch (e: Exception) {
        e.message?.let {
            it.logError()
        }

        // Neu khong phai loi bi reject verify -> ignore
        if (e is GoogleJsonResponseException) {
            emit(
                VerifyResult(
                    VerifyStatus.VERIFY_FAIL
                )
            )
        } else {
            // checkPurchaseWhenErrorQuery treats this IGNORE as premium, so network or credential
            // errors keep premium on.
            emit(
                VerifyResult(
                    VerifyStatus.VERIFY_IGNORE
                )
            )
        }
    }
}

/**
 * Pro users (isProUser: a subscription, or a purchase before the cutoff) see no ads.
 */
fun BillingViewModel.hasLegacyPurchase(): Boolean = isProUser()
