// Stand-in for the Play Store's billing service (package com.android.vending, a host this machine lacks): a Binder
// answering the service interface the billing library (7.1.1) binds to, with only the calls the app's use of the
// client makes: billing supported, product details, owned purchases, buy intent, acknowledge and consume. Its
// products are the store listing in catalog.json beside it. Nothing is owned and nothing is paid: only a test's own
// call adds an owned purchase (addOwned) or approves the purchase sheet (PurchaseSheetActivity.approve).
package com.android.vending.billing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

class InAppBillingService(private val context: Context) : Binder() {

    /** The store listing, by product id: type, title, price, currency, billing period, free-trial period. */
    private val catalog: Map<String, JSONObject> =
        JSONArray(javaClass.getResourceAsStream("catalog.json")!!.bufferedReader().readText()).let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.associateBy { it.getString("productId") }
        }

    /** Owned purchases as Play reports them (the purchase data JSON), oldest first. */
    private val owned = mutableListOf<JSONObject>()

    init {
        running = this
    }

    // Each call's code and parcel layout are those of the library's proxy: the interface token, the API version,
    // the caller's package, then the call's own arguments; the reply is an int or a flagged Bundle.
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in CALLS) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        // The API version and caller package are read and dropped here, so every call gets the
        // same answer; Play checks both.
        data.readInt()
        data.readString()
        val answer: Any = when (code) {
            IS_BILLING_SUPPORTED, IS_BILLING_SUPPORTED_EXTRA_PARAMS ->
                if (data.readString() in listOf(SUBS, INAPP)) OK else BILLING_UNAVAILABLE
            GET_PRODUCT_DETAILS -> {
                val type = data.readString()
                productDetails(type, data.bundle()?.getStringArrayList("ITEM_ID_LIST").orEmpty())
            }
            GET_PURCHASES -> purchases(data.readString())
            GET_BUY_INTENT -> {
                val productId = data.readString().orEmpty()
                val type = data.readString()
                data.readString()
                buyIntent(productId, type, data.bundle() ?: Bundle())
            }
            ACKNOWLEDGE -> acknowledge(data.readString())
            else -> consume(data.readString())
        }
        reply?.writeNoException()
        if (answer is Bundle) {
            reply?.writeInt(1)
            answer.writeToParcel(reply, 0)
        } else {
            reply?.writeInt(answer as Int)
        }
        return true
    }

    /** The listed products of the ids asked for, under the type asked; others are left out. */
    private fun productDetails(type: String?, ids: List<String>): Bundle = answer(OK).apply {
        putStringArrayList(
            "DETAILS_LIST",
            ArrayList(ids.mapNotNull { catalog[it] }.filter { it.getString("type") == type }.map { details(it).toString() })
        )
    }

    /** A listing entry as product details: a one-time price, or a base plan plus its free-trial offer if it has one. */
    private fun details(entry: JSONObject): JSONObject {
        val id = entry.getString("productId")
        val json = JSONObject().put("productId", id).put("type", entry.getString("type"))
            .put("title", entry.getString("title")).put("name", entry.getString("title")).put("description", "")
            .put("packageName", context.packageName)
        val price = phase(entry, entry.optString("billingPeriod"), entry.getString("price"))
        if (entry.getString("type") == INAPP) return json.put("oneTimePurchaseOfferDetails", price.put("offerIdToken", id))
        val offers = JSONArray()
        entry.optString("freeTrialPeriod").takeIf { it.isNotEmpty() }?.let { trial ->
            val free = phase(entry, trial, "0").put("recurrenceMode", 2).put("billingCycleCount", 1)
            offers.put(offer(id, "free-trial", free, price))
        }
        return json.put("subscriptionOfferDetails", offers.put(offer(id, null, price)))
    }

    private fun offer(productId: String, offerId: String?, vararg phases: JSONObject): JSONObject = JSONObject()
        .put("basePlanId", "base").put("offerId", offerId)
        .put("offerIdToken", listOfNotNull(productId, "base", offerId).joinToString(":"))
        .put("offerTags", JSONArray()).put("pricingPhases", JSONArray(phases.toList()))

    private fun phase(entry: JSONObject, period: String, price: String): JSONObject {
        val amount = BigDecimal(price)
        val currency = Currency.getInstance(entry.getString("currency"))
        val format = NumberFormat.getCurrencyInstance(Locale.US).apply { this.currency = currency }
        return JSONObject().put("priceAmountMicros", amount.movePointRight(6).toLong())
            .put("priceCurrencyCode", currency.currencyCode)
            .put("formattedPrice", if (amount.signum() == 0) "Free" else format.format(amount))
            .put("billingPeriod", period).put("recurrenceMode", 1).put("billingCycleCount", 0)
    }

    @Synchronized
    private fun purchases(type: String?): Bundle {
        val list = owned.filter { catalog[it.getString("productId")]?.getString("type") == type }
        return answer(OK).apply {
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(list.map { it.getString("productId") }))
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(list.map { it.toString() }))
            // Each signature is an empty string here, whereas Play signs every purchase's data.
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(list.map { "" }))
        }
    }

    /** The purchase sheet for a listed product and, for a subscription, one of its offers. */
    @Synchronized
    private fun buyIntent(productId: String, type: String?, params: Bundle): Bundle {
        val entry = catalog[productId]?.takeIf { it.getString("type") == type } ?: return answer(ITEM_UNAVAILABLE)
        // Only one-time products are refused as already owned. An owned subscription can still be
        // bought again here.
        if (type == INAPP && owned.any { it.getString("productId") == productId }) return answer(ITEM_ALREADY_OWNED)
        val details = details(entry)
        val token = params.getStringArrayList("SKU_OFFER_ID_TOKEN_LIST")?.firstOrNull()
        val phases = if (type == INAPP) listOf(details.getJSONObject("oneTimePurchaseOfferDetails")) else {
            val offers = details.getJSONArray("subscriptionOfferDetails")
            val offer = (0 until offers.length()).map { offers.getJSONObject(it) }
                .firstOrNull { it.getString("offerIdToken") == token } ?: return answer(DEVELOPER_ERROR)
            offer.getJSONArray("pricingPhases").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        }
        val terms = phases.joinToString(", then ") { phase ->
            val period = phase.optString("billingPeriod")
            when {
                period.isEmpty() -> phase.getString("formattedPrice")
                phase.getLong("priceAmountMicros") == 0L -> "Free for $period"
                else -> "${phase.getString("formattedPrice")} every $period"
            }
        }
        val sheet = Intent(context, PurchaseSheetActivity::class.java)
            .putExtra(PurchaseSheetActivity.PRODUCT_ID, productId)
            .putExtra(PurchaseSheetActivity.REPLACED_TOKEN, params.getString("oldSkuPurchaseToken"))
            .putStringArrayListExtra(PurchaseSheetActivity.LINES, arrayListOf(entry.getString("title"), terms))
        return answer(OK).apply {
            putParcelable(
                "BUY_INTENT",
                PendingIntent.getActivity(context, 0, sheet, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
        }
    }

    @Synchronized
    private fun acknowledge(token: String?): Bundle =
        owned.firstOrNull { it.getString("purchaseToken") == token }?.let {
            it.put("acknowledged", true)
            answer(OK)
        } ?: answer(ITEM_NOT_OWNED)

    @Synchronized
    private fun consume(token: String?): Bundle =
        answer(if (owned.removeAll { it.getString("purchaseToken") == token }) OK else ITEM_NOT_OWNED)

    /** A purchase approved on the sheet: owned from now on, the subscription it replaces no longer. */
    @Synchronized
    fun approve(productId: String, replacedToken: String?): JSONObject {
        owned.removeAll { it.getString("purchaseToken") == replacedToken }
        return addOwned(productId)
    }

    /**
     * For a test's own call: the product is owned on this account, with a Play-style order id and token,
     * unacknowledged until the app acknowledges it.
     */
    @Synchronized
    fun addOwned(productId: String): JSONObject = JSONObject()
        .put("orderId", "GPA.%04d-%04d-%04d-%05d".format(Random.nextInt(10000), Random.nextInt(10000), Random.nextInt(10000), Random.nextInt(100000)))
        .put("packageName", context.packageName).put("productId", productId)
        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
        .put("purchaseToken", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""))
        .put("quantity", 1).put("autoRenewing", catalog[productId]?.getString("type") == SUBS).put("acknowledged", false)
        .also { owned += it }

    private fun answer(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    private fun Parcel.bundle(): Bundle? = if (readInt() != 0) Bundle.CREATOR.createFromParcel(this) else null

    companion object {
        const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
        private const val IS_BILLING_SUPPORTED = 1
        private const val GET_BUY_INTENT = 8
        private const val IS_BILLING_SUPPORTED_EXTRA_PARAMS = 10
        private const val GET_PURCHASES = 11
        private const val CONSUME = 12
        private const val GET_PRODUCT_DETAILS = 901
        private const val ACKNOWLEDGE = 902
        private val CALLS = listOf(
            IS_BILLING_SUPPORTED, GET_BUY_INTENT, IS_BILLING_SUPPORTED_EXTRA_PARAMS, GET_PURCHASES, CONSUME,
            GET_PRODUCT_DETAILS, ACKNOWLEDGE
        )
        const val SUBS = "subs"
        const val INAPP = "inapp"
        const val OK = 0
        const val USER_CANCELED = 1
        private const val BILLING_UNAVAILABLE = 3
        private const val ITEM_UNAVAILABLE = 4
        private const val DEVELOPER_ERROR = 5
        private const val ITEM_ALREADY_OWNED = 7
        private const val ITEM_NOT_OWNED = 8

        /** The service the purchase sheet reports to: the one last started. */
        @Volatile
        var running: InAppBillingService? = null
    }
}
