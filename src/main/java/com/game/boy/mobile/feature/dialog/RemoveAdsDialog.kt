/*
 * Shows a full-screen, non-cancellable dialog over a blurred bitmap that offers one ad-removal
 * product. When the billing view model emits its SKU list, the dialog matches those SKUs against
 * IAP items from the config. It then picks the first item containing "lifetime4" among the
 * store-config and owned ids, and fills the price labels and the buy button. Tapping buy does one
 * of three things: it hands the product to the billing view model, stops because a lifetime item
 * is active, or reports the product through onSkuSelected. The owner sets blurBitmap, screenName
 * and the callbacks before showing the dialog.
 */
package com.game.boy.mobile.feature.dialog

import com.game.boy.mobile.shared.getBinding
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.DsCondition
import app.remoteconfig.ExperimentConfig
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.fragment.app.viewModels
import app.tracking.BillingViewModel
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import com.game.boy.App
import com.game.boy.databinding.DialogRemoveAdsBinding
import co.solvaza.library.views.base.CommonBaseDialogFragment as BaseDialogFragment
import config.ConfigManager
import config.getIapItemsJson
import app.zennoto.trackEventWithParams
import app.utils.setOnSafeClickListener as setOnClick
import gba.game.emulator.metaverse.R
import org.koin.android.ext.android.getKoin
import app.billing2.SkuDetailItem
import eightbitlab.com.blurview.RenderScriptBlur
import viewmodel.DownloadViewModel
import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToLong

class RemoveAdsDialog :
    BaseDialogFragment<DialogRemoveAdsBinding>(DialogRemoveAdsBinding::class.java) {

    private val viewModel by viewModels<DownloadViewModel>()
    var blurBitmap: Bitmap? = null

    /**
     * Resolved from Koin on first access; the synchronized mode makes concurrent first calls share
     * one instance.
     */
    private val billingViewModelLazy: Lazy<BillingViewModel> =
        lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoin().get<BillingViewModel>()
        }

    /**
     * screenName is read here for the shown event, so it must be assigned before the view is
     * created.
     */
    override fun initView(savedInstanceState: Bundle?) {
        trackEventWithParams(
            Analytics.screenShownEvent(),
            mapOf(Pair(AnalyticsScreen.screenParam(), screenName))
        )
        observeSkus()

        getBinding()?.apply {
            ivClose.setOnClick { dismissNow() }
            ivBlur.setImageBitmap(blurBitmap)
            blurView.setupWith(root, RenderScriptBlur(root.context)).setBlurRadius(4f)
        }
    }

    /**
     * Gets the chosen SkuInfo and the last product id of an active auto-renewing purchase, or ""
     * when there is none.
     */
    var onSkuSelected: (SkuInfo, String) -> Unit = { _, _ -> }
    var onDismissCallback: () -> Unit = {}
    private var afterSkuSelected: () -> Unit = {}

    /**
     * What the owner does once a product was picked and handed on (the main screen closes the
     * dialog).
     */
    fun setOnSkuSelected(afterSelected: () -> Unit) {
        afterSkuSelected = afterSelected
    }

    var screenName: String = ""



    /**
     * Back presses and outside touches are ignored, so only ivClose or the owner can close the
     * dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        return dialog
    }


    /**
     * Runs on every view teardown, including the one after dismissNow.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        onDismissCallback()
    }

    private fun getBillingViewModel(): BillingViewModel = billingViewModelLazy.value

    /**
     * Each new emission of the SKU list rebinds the labels and the buy button.
     */
    private fun observeSkus() {
        getBillingViewModel().getSkuDetailsList().observe(this) { skus ->
            bindSkus(skus)
        }
    }

    /**
     * Returns without touching the views if the SKU list is null or if either config parse yields
     * null.
     */
    private fun bindSkus(skus: List<SkuDetailItem>?) {
        val allProducts = StoreConfigItem.parse(ConfigManager.getInstance().getStoreConfigJson())
        val skuItems = IAPItem.parseList(ConfigManager.getInstance().getIapItemsJson())
        if (skus == null) return
        if (skuItems.isNull() || allProducts.isNull() || skus.isNull()) return
        // Keeps only SKUs whose product id matches some IAP item and pairs each with the first
        // matching item.
        val skuInfos = skus.filter {
            !it.isNull() && !it.skuDetails.isNull() && skuItems.any { sku-> sku.item == it.skuDetails.productId }
        }.map {
            val iapItem = skuItems.firstOrNull {sku -> sku.item == it.skuDetails.productId }
            SkuInfo(it, iapItem)
        }
        val storeItems = allProducts?.items ?: emptyList()
        val purchaseSkus = getBillingViewModel().getOwnedPurchases().value ?: emptyList()
        // Each owned purchase contributes its first product id, or null when it has none; a null
        // id matches no SkuInfo, so mapNotNull drops it.
        val purchasedSkuIds: List<String?> = purchaseSkus
            .map { purchase ->
                if (purchase.products.isNotEmpty()) {
                    purchase.products.first()
                } else {
                    null
                }
            }

        // Store config ids first, then ids of owned purchases, each resolved to its SkuInfo in that order
        val hideSkuIds = (storeItems + purchasedSkuIds).distinct()
        val hideSkus = hideSkuIds.mapNotNull { id ->
            skuInfos.firstOrNull { it.sku.skuDetails.productId == id }
        }.toList()

        // Setup removeAds package
        val bestSelected = hideSkus.firstOrNull { it.iapItem?.item?.contains("lifetime4") ?: false }
        getBinding()?.apply {
            if (bestSelected != null) {
                tvPrice.text = buildString {
                    append(' ')
                    append(
                        context?.getString(R.string.now_only_remove_ads, formatPrice(bestSelected.sku.skuDetails))
                    )
                }
                // The divisor is below one, so the old price is always above the real one. For
                // example, 1,000,000 micros becomes 1,501,254, shown as "1.5USD," in an English
                // locale.
                tvOldPrice.text =
                    formatPriceMicros(
                        bestSelected.sku.skuDetails.getPriceMicros().div(0.66611016f).roundToLong(),
                        bestSelected.sku.skuDetails.getPriceCurrencyCode()
                    ) + ","
                btnOk.setOnClick { startPurchase(bestSelected) }
            }
        }
    }

    /**
     * Divides micros by one million and caps fraction digits at the currency's default. The ISO
     * code is appended with no space, so 4,990,000 in EUR gives "4.99EUR". An unknown code makes
     * Currency.getInstance throw.
     */
    private fun formatPriceMicros(priceInMicros: Long, currencyCode: String): String {
        val nf = NumberFormat.getInstance()
        val currency = Currency.getInstance(currencyCode)
        nf.maximumFractionDigits = currency.defaultFractionDigits
        nf.currency = currency
        val price = priceInMicros.div(1_000_000f)
        return "${nf.format(price)}${currency.currencyCode}"
    }

    /**
     * The ad-check skip flag is set before any branch, so it stays set even when the method
     * returns early.
     */
    private fun startPurchase(sku: SkuInfo) {
        App.setSkipAdCheck(true)
        trackEventWithParams(Analytics.purchaseClickEvent(),
            mapOf(
            AnalyticsScreen.productParam() to sku.sku.skuDetails.productId.replace("1", "") ,
            AnalyticsScreen.conditionParam() to DsCondition.REMOVE_ADS.name
        ) )
        val lifetimeSkus = IAPItem.parseList(ExperimentConfig.limitSkuRemoveAds().second.toString())
        // True only when the SKU's purchases list holds an auto-renewing purchase; a null or empty
        // list gives false.
        val hasLifeTimeSkuActive =
            sku.sku.purchases?.filter {
                it.isAutoRenewing
            }.isNullOrEmpty().not()
        if (hasLifeTimeSkuActive) {
            getBillingViewModel().handleSkuPurchase(sku.sku.skuDetails.productId)
        } else {
            val purchaseSkus = getBillingViewModel().getActivePurchases().value ?: emptyList()
            // Finds the first active purchase that contains any lifetime-flagged item from the
            // experiment config.
            val activeLifeTimeSku = purchaseSkus.firstOrNull { p ->
                lifetimeSkus.any { l ->
                    val lt = l.isLifetime && p.products.contains(l.item)
                    lt
                }
            }

            // A lifetime item is already owned
            if (activeLifeTimeSku != null) return

            // Finds the first auto-renewing active purchase; the last of its products is the one
            // passed on.
            val hasSubscribeSkuActive = purchaseSkus.firstOrNull {
                it.isAutoRenewing
            }
            val activeProducts = hasSubscribeSkuActive?.products
            onSkuSelected(sku, (if (!activeProducts.isNullOrEmpty()) activeProducts.last() else null) ?: "")
        }
        // Reached by the handleSkuPurchase branch and the onSkuSelected branch, never after the
        // lifetime return.
        afterSkuSelected()
    }
}
