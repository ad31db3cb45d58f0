/*
 * Shows a store screen of subscription and one-time products and starts or redirects a purchase
 * when one is tapped. setupView sets up the window, reads the intent extras, starts the
 * back-button timer and observes the billing view model. Each product-detail emission goes to
 * showSkuList, which orders products by the store config and then by owned purchases, and fills
 * the free-trial, monthly and yearly views. Taps go through startPurchase. Any non-empty purchase
 * list closes the screen. launch stores the purchase callback in a companion field that all
 * instances share.
 */
package com.game.boy.mobile.ds

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityDirectStoreBinding
import app.billing.ui.AdapterBase
import app.remoteconfig.Analytics
import app.tracking.BillingViewModel
import app.tracking.Analytics as EventBus
import app.base.BaseApplication
import gba.game.emulator.metaverse.R
import app.ads.loadImage
import app.reload.toStringMap
import org.koin.android.ext.android.inject
import app.billing.offerToken
import app.billing2.SkuDetailItem
import store.ZennoToAdapter
import app.subscription.setSubscriptionText
import app.remoteconfig.ExperimentConfig
import app.remoteconfig.AnalyticsScreen
import app.zennoto.trackEventWithParams
import app.utils.ExitStoreEvent
import app.utils.FromScreen
import app.utils.setGone
import app.utils.setOnSafeClickListener
import unnamed.FeatureFlags
import app.reload.isNull
import app.reload.openUrlChooser
import app.reload.vibrate

class ZennoToActivity : CommonZennoToActivity<ActivityDirectStoreBinding>(
    ActivityDirectStoreBinding::class.java
) {
    /**
     * Set by the first onSkuDetailsLoaded call with a non-empty list, so later calls return early
     * and leave the adapter selection as it is.
     */
    private var skuListLoaded = false
    override fun isLoadingEnabled(): Boolean
            = true

    private var isAutoShow = false
    private var selectedSku: SkuInfo? = null
    /**
     * Sent with every analytics event this screen logs, and stays empty when the intent has no
     * such extra.
     */
    private var dsCondition: String = ""

    /**
     * Passed to trackZennoToShow on each resume.
     */
    private var extraInfo: Map<String, String> = emptyMap()


    /**
     * Missing extras fall back to false, an empty string and an empty map; startPurchase, onResume
     * and onDestroy read these fields later.
     */
    private fun readIntentExtras() {
        isAutoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION") ?: ""
        // The extra is used only if it is a HashMap; any other type leaves extraInfo empty.
        val rawExtra = intent?.extras?.get("KEY_EXTRA_INFO") as? HashMap<*, *>
        extraInfo = rawExtra?.toStringMap() ?: emptyMap()
    }

    private fun setupBackButton() {
        viewbinding.ivBack.setOnSafeClickListener {
            onBackPressed()
        }
        viewbinding.ivCenter.loadImage(ContextCompat.getDrawable(this, R.drawable.image_item_ds))
    }

    override fun createStoreConfig(): BillingViewModel = viewModel

    override fun createRecyclerAdapter(): AdapterBase<*> = adapter

    override fun shouldShowPurchases(): Boolean = FeatureFlags.isEnabled()

    override fun getRecyclerView(): RecyclerView? = null

    /**
     * Resolved on first access, and createStoreConfig hands this same instance to the base class.
     */
    private val viewModel: BillingViewModel by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val adapter by lazy { ZennoToAdapter() }

    private fun observeViewModel() {
        // LiveData delivers the current value on observe, so an already non-empty list closes the
        // screen at once, and onBackPressed also posts ExitStoreEvent.
        viewModel.purchaseList.observe(this) { list ->
            if (list.isNotEmpty()) {
                onBackPressed()
            }
        }
        viewModel.skuDetailList.observe(this) { skuDetailItemList ->
            showSkuList(skuDetailItemList)
        }
    }

    private fun startPurchase(skuInfo: SkuInfo) {
        // Logged before any ownership check, so the click is recorded even when no purchase
        // follows.
        trackEventWithParams(
            Analytics.dsItemClick,
            mapOf(
                AnalyticsScreen.itemName to skuInfo.sku.skuDetails.productId.replace("1", ""),
                AnalyticsScreen.dsCondition to dsCondition
            )
        )
        val iapItems = IAPItem.parseList(
            ExperimentConfig.itemStoreConfig.second.toString()
        )
        // A null purchases list counts as not owned, so the code tries a new purchase instead of
        // opening subscription management.
        val isOwnedSubs = skuInfo.sku.purchases?.any { it.isAutoRenewing } ?: false
        if (isOwnedSubs) {
            viewModel.manageSubscription(skuInfo.sku.skuDetails.productId)
        } else {
            val purchaseList = viewModel.purchaseList.value ?: emptyList()
            // A lifetime purchase already covers everything on sale
            val ownedPurchase = purchaseList.firstOrNull { purchase ->
                purchase.products.any { sku ->
                    iapItems.any { it.item == sku && it.isLifetime }
                }
            }
            // Returns with no message when any owned purchase holds an item marked lifetime in the
            // experiment config.
            if (ownedPurchase != null) {
                return
            }
            val subscribedPurchase = purchaseList.firstOrNull { purchase ->
                purchase.isAutoRenewing
            }
            // The third argument is the last product id of the first auto-renewing purchase, or
            // null when there is none.
            viewModel.purchase(
                this,
                skuInfo.sku,
                subscribedPurchase?.products?.lastOrNull()
            )
        }
    }

    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isNotEmpty()) {
            purchasedCallback()
        }
    }

    private fun applyEdgeInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Both branches let content draw behind the system bars, and the inset listener below
            // then adds back only the margins it needs.
            window.setDecorFitsSystemWindows(false)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Left, right and bottom bar sizes become margins, but the top does not, so content stays
        // under the status bar. Returning CONSUMED keeps child views from getting these insets.
        ViewCompat.setOnApplyWindowInsetsListener(viewbinding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = systemBars.left
                bottomMargin = systemBars.bottom
                rightMargin = systemBars.right
            }
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * setupView first calls this with an empty list. Nothing then matches, so no view changes
     * until the view model emits product details.
     */
    private fun showSkuList(skuDetailList: List<SkuDetailItem>) {
        val storeConfig = StoreConfigItem.parse(
            BaseApplication.getInstance().getStoreConfigJson()
        )
        val iapItems = IAPItem.parseList(
            BaseApplication.getInstance().getIapJson()
        )
        // Any missing config or list stops rendering, and the views keep their earlier content.
        if (isNull(iapItems) || isNull(storeConfig) || isNull(skuDetailList)) {
            return
        }

        val allSkuInfos = skuDetailList.map { skuDetail ->
            val iapItem = iapItems.firstOrNull { it.item == skuDetail.skuDetails.productId }
            SkuInfo(skuDetail, iapItem)
        }

        val configItems = storeConfig?.items ?: emptyList()
        val purchases = viewModel.purchaseList.value ?: emptyList()
        // Takes the first product of each purchase. A purchase with no products gives null, which
        // later matches no product id and is dropped by mapNotNull.
        val purchasedSkuIds = purchases.map {
            if (it.products.isNotEmpty()) it.products.first() else null
        }

        // For example, config ids [a, b] plus purchased [b, c] give [a, b, c]; any id with no
        // loaded details is then skipped.
        val orderedSkuIds = (configItems + purchasedSkuIds).distinct()

        val filteredSkuInfos = orderedSkuIds.mapNotNull { skuId ->
            allSkuInfos.firstOrNull { it.sku.skuDetails.productId == skuId }
        }.toMutableList()

        // With several one-time products, drop the first one not yet purchased
        if (filteredSkuInfos.count { it.sku.skuDetails.productType == "inapp" } > 1) {
            // For example, with two unpurchased one-time products the first is removed and the
            // second stays to fill tvYearly.
            val unpurchasedInApp =
                filteredSkuInfos.firstOrNull { it.sku.skuDetails.productType == "inapp" && it.sku.purchases
                    .isNullOrEmpty() }
            if (unpurchasedInApp != null) {
                filteredSkuInfos.remove(unpurchasedInApp)
            }
        }

        val iapProducts = IAPItem.parseList(
            ExperimentConfig.itemStoreConfig.second.toString()
        )

        // Only subscriptions that also appear in the experiment-config item list are drawn. If
        // several qualify, the last one overwrites the same views.
        filteredSkuInfos.forEach { skuInfo ->
            if (skuInfo.sku.skuDetails.productType == "subs") {
                val item = iapProducts.firstOrNull { it.item == skuInfo.sku.skuDetails.productId }
                item?.let { productSubs ->
                    if (skuInfo.isPromoted) {
                        viewbinding.run {
                            // The trial length is fixed text here and does not come from the
                            // product details.
                            tvFreeTrial.text = getString(R.string.free_trial_description1).format("3 days")
                            tvFreeTrial2.text = getString(R.string.free_trial_description2).format(
                                skuInfo.sku.skuDetails.offerToken,
                                skuInfo.iapItem?.title
                            )
                            btnFreeTrial.setOnSafeClickListener { startPurchase(skuInfo) }
                        }
                    } else {
                        viewbinding.tvMonthly.run {
                            text = StringBuilder()
                                .append(skuInfo.iapItem?.title)
                                .append(" \n ")
                                .append(skuInfo.sku.skuDetails.offerToken)
                                .toString()
                            setOnSafeClickListener { startPurchase(skuInfo) }
                        }
                        // The gradient runs from x=0 to the measured text width and from y=0 to
                        // the text size, so the three colours span the text once, and CLAMP holds
                        // the edge colours past that.
                        val originalWidth =
                            viewbinding.tvMonthly.paint.measureText(viewbinding.tvMonthly.text.toString())
                        val gradient = LinearGradient(
                            0f, 0f, originalWidth, viewbinding.tvMonthly.textSize,
                            intArrayOf(
                                Color.parseColor("#833AB4"), Color.parseColor("#FD1D1D"),
                                Color.parseColor("#FCB045")
                            ), null, Shader.TileMode.CLAMP
                        )
                        viewbinding.tvMonthly.paint.shader = gradient
                    }

                }
            }
        }

        // Only the first one-time product left after filtering is shown in tvYearly.
        filteredSkuInfos.find { it.sku.skuDetails.productType == "inapp" }?.let { skuInfo ->
            viewbinding.tvYearly.run {
                text =
                    StringBuilder().append(skuInfo.iapItem?.title).append(" \n ")
                        .append(skuInfo.sku.skuDetails.offerToken)
                        .toString()
                setOnSafeClickListener { startPurchase(skuInfo) }
            }
            val originalWidth = viewbinding.tvYearly.paint.measureText(viewbinding.tvYearly.text.toString())
            val gradient = LinearGradient(
                0f, 0f, originalWidth, viewbinding.tvYearly.textSize,
                intArrayOf(
                    Color.parseColor("#833AB4"), Color.parseColor("#FD1D1D"),
                    Color.parseColor("#FCB045")
                ), null, Shader.TileMode.CLAMP
            )
            viewbinding.tvYearly.paint.shader = gradient
        }
    }

    override fun onSkuDetailsLoaded(
        fullSkuDetail: List<SkuInfo>,
        showingSkuDetail: List<SkuInfo>
    ) {
        if (skuListLoaded || showingSkuDetail.isEmpty()) return
        skuListLoaded = true
        // Stays at its earlier value when the list has no one-time or promoted product.
        showingSkuDetail.firstOrNull { skuInfo ->
            skuInfo.sku.skuDetails.productType == "inapp" || skuInfo.isPromoted
        }?.let { selectedSku = it }

        val promotedSkuInfo = showingSkuDetail.firstOrNull { it.isPromoted }
        // With no promoted product, indexOf(null) returns -1, and that is what the adapter
        // receives.
        val promotedIndex = showingSkuDetail.indexOf(promotedSkuInfo)
        adapter.setSelectedPosition(promotedIndex)
        // Replaces the HTML text that setupLegalLinks set on the same view.
        viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Copies the incoming configuration and applies it only when the font scale differs from
        // 1, so system font size has no effect on this layout.
        val override = Configuration(newBase?.resources?.configuration)
        if (override.fontScale != 1.0f) {
            override.fontScale = 1.0f
            applyOverrideConfiguration(override)
        }
        super.attachBaseContext(newBase)
    }

    private fun setupLegalLinks() {
        viewbinding.tvPrivacy.setOnSafeClickListener {
            openUrlChooser(getString(R.string.policy_link), getString(R.string.policy_title))
            this.vibrate()
        }
        viewbinding.tvTerm.setOnSafeClickListener {
            openUrlChooser(getString(R.string.term_link), getString(R.string.term_title))
            this.vibrate()
        }
        viewbinding.tvTermDescription.text = Html.fromHtml(
            getString(R.string.subscription_term),
            Html.FROM_HTML_MODE_LEGACY
        )
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun setupView(savedInstanceState: Bundle?) {
        // API 26 gets no fixed orientation; every other level is locked to portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == 26) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        window.navigationBarColor = Color.BLACK
        applyEdgeInsets()
        // The extras are read before the timer and observers start, so dsCondition is ready for
        // any click or event that follows.
        viewbinding.run {
            setupLegalLinks()
            readIntentExtras()
            setupBackButton()
            timer.start()
            observeViewModel()
            showSkuList(emptyList())
        }
    }

    // Hides the back button after three seconds
    private val timer = object : CountDownTimer(3000, 1000) {
        // Fires once after three seconds and is cancelled in onDestroy.
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            // Waits until the activity is resumed, so a timer that ends while the screen is paused
            // hides the button on return.
            lifecycleScope.launchWhenResumed {
                viewbinding.ivBack.setGone()
            }
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Posted after the base back handling, so closes triggered by a purchase also send the
        // exit event.
        EventBus.post(ExitStoreEvent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logged on every destruction, including a recreation caused by a configuration change.
        trackEventWithParams(Analytics.dsClose, mapOf(AnalyticsScreen.dsCondition to dsCondition))
        timer.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, so coming back from another screen or the billing flow counts as
        // a new impression.
        trackEventWithParams(Analytics.dsImpr, mapOf(AnalyticsScreen.dsCondition to dsCondition))

        viewModel.trackZennoToShow(
            this::class.java.simpleName,
            this::class.java.simpleName,
            isAutoShow,
            dsCondition,
            "",
            extraInfo
        )


        // Set again on each resume and replaces the previous listener; selectedSku is updated
        // before the purchase starts.
        adapter.setOnItemClick { _, skuInfo ->
            selectedSku = skuInfo
            startPurchase(skuInfo)
        }
    }

    companion object {

        /**
         * A single field for all instances, so each launch replaces the callback that
         * onPurchasesUpdated calls.
         */
        private var purchasedCallback: () -> Unit = {}

        fun launch(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            newTask: Boolean?,
            fromScreen: FromScreen?,
            purchasedCallBack: () -> Unit
        ) {
            purchasedCallback = purchasedCallBack
            // A null context returns here, after the callback has already been stored.
            val intent = CommonZennoToActivity.createIntent(
                context ?: return,
                ZennoToActivity::class.java,
                isAtLaunch,
                isAutoShow,
                dsCondition,
                extraInfo
            )
            // Only an explicit true adds the flag; null and false both skip it.
            if (newTask == true) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("FROM_SCREEN", fromScreen)
            context.startActivity(intent)

        }
    }
}
