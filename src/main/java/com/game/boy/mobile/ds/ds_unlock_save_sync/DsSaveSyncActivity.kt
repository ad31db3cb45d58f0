/*
 * Shows a full-screen offer for a single "sync" subscription product and closes itself once that
 * product is bought. Callers go through launch, which stores a completion callback in a companion
 * field and starts the activity with extras that loadIntentExtras reads back in initView. The
 * billing view model feeds two observers: SKU details go to bindSkuList, which wires the price
 * text and buy button, and purchase updates close the screen and run the stored callback.
 * startPurchase picks between a new billing flow and a purchase by id, depending on acknowledged
 * purchases. Every analytics event carries dsCondition.
 */
package com.game.boy.mobile.ds.ds_unlock_save_sync

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import com.game.boy.databinding.ActivityDsSaveSyncBinding
import app.reload.dismissDialog
import app.reload.isNull
import app.reload.openUrlChooser
import app.reload.toSpanned
import gba.game.emulator.metaverse.R
import app.tracking.BillingViewModel
import app.billing2.SkuDetailItem
import app.zennoto.trackEventWithParams
import store.ZennoToAdapter
import java.util.HashMap
import app.billing.offerToken
import app.base.BaseApplication
import app.billing.ui.AdapterBase
import app.subscription.setSubscriptionText
import org.koin.android.ext.android.inject
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.ExperimentConfig
import unnamed.FeatureFlags
import app.utils.FromScreen
import app.utils.setOnSafeClickListener
import app.utils.setVisible

class DsSaveSyncActivity : CommonZennoToActivity<ActivityDsSaveSyncBinding>(ActivityDsSaveSyncBinding::class.java) {

    private val viewModel: BillingViewModel by inject()
    private val skuAdapter by lazy { ZennoToAdapter() }
    private var isAutoShow: Boolean = false
    /**
     * Guards onSkuDetailsLoaded so only its first non-empty list is applied.
     */
    private var promoShown = false
    /**
     * Set both by an adapter item click in onResume and by the first promoted item in
     * onSkuDetailsLoaded.
     */
    private var promotedSku: SkuInfo? = null
    private var dsCondition = ""
    private var extraInfo: Map<String, String> = mapOf()

    // Shows the back button (ivBack) 3 seconds after the screen opens.
    private val autoHideTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Not needed
        }

        override fun onFinish() {
            // launchWhenResumed holds the visibility change until the activity is resumed. If the
            // timer ends while the screen is paused, the button appears on return.
            lifecycleScope.launchWhenResumed { binding.ivBack.setVisible() }
        }
    }

    companion object {
        /**
         * Held in the companion, so it outlives any one instance and is shared by all of them.
         * Each launch call replaces it, and the default does nothing.
         */
        private var purchasedCallback: () -> Unit = {}

        fun launch(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            isNewTask: Boolean?,
            fromScreen: FromScreen?,
            purchasedCallBack: () -> Unit
        ) {
            // The callback is replaced before the null check, so a launch with a null context
            // still overwrites the previous callback.
            purchasedCallback = purchasedCallBack
            if (context != null) {
                val intent = CommonZennoToActivity.createIntent(
                    context,
                    DsSaveSyncActivity::class.java,
                    isAtLaunch,
                    isAutoShow,
                    dsCondition,
                    extraInfo
                )
                // Only an explicit true adds the flag; null and false leave the intent unchanged.
                // Android needs FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                // non-Activity context.
                if (isNewTask == true) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtra("FROM_SCREEN", fromScreen)
                context.startActivity(intent)
            }
        }
    }

    // Start the timer when the activity is created.
    override fun initView(savedInstanceState: Bundle?) {
        // Android 8.0 (API 26) exactly gets an unspecified orientation; every other version is
        // locked to portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        window.navigationBarColor = Color.BLACK
        setupEdgeToEdge()
        with(binding) {
            setupLinks()
        }
        // Extras must be loaded before onResume runs, because onResume passes dsCondition,
        // isAutoShow and extraInfo to analytics and initScreen.
        loadIntentExtras()
        setupBackButton()
        autoHideTimer.start()
        observeViewModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        trackEventWithParams(
            Analytics.dsClose, mapOf(
                AnalyticsScreen.dsCondition.to(dsCondition)
            )
        )
        // Cancelling stops onFinish from firing after the activity is gone.
        autoHideTimer.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the privacy or terms chooser logs another
        // impression and calls initScreen again.
        trackEventWithParams(
            Analytics.dsImpr, mapOf(
                AnalyticsScreen.dsCondition.to(dsCondition)
            )
        )
        viewModel.initScreen(
            DsSaveSyncActivity::class.java.simpleName,
            DsSaveSyncActivity::class.java.simpleName,
            isAutoShow,
            dsCondition,
            "",
            extraInfo
        )
        // The click listener is set again on each resume; each call replaces the previous handler.
        skuAdapter.setOnItemClick { _, data ->
            promotedSku = data
        }
    }

    private fun loadIntentExtras() {
        // Missing extras fall back to false, an empty string and an empty map.
        isAutoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION") ?: ""
        // Because of type erasure, the safe cast checks only that the value is a HashMap. Anything
        // else, or a missing key, gives an empty map.
        val extras = intent?.extras?.get("KEY_EXTRA_INFO") as? HashMap<String, String>
        extraInfo = extras?.toMap() ?: mapOf()
    }

    private fun setupBackButton() {
        binding.ivBack.setOnSafeClickListener { onBackPressed() }
    }

    private fun observeViewModel() {
        // Closes the screen once a sync product is purchased.
        viewModel.purchaseList().observe(this) { purchases ->
            if (purchases.isNotEmpty()) {
                // The callback runs once per matching product id. A purchase listing two ids that
                // contain "sync" therefore triggers onBackPressed and the callback twice.
                for (item in purchases) {
                    item.products.forEach {
                        if (it.contains("sync")) {
                            this.onBackPressed()
                            purchasedCallback()
                        }
                    }
                }
            }
        }
        viewModel.skuDetailList().observe(this) { data ->
            bindSkuList(data)
        }
    }

    /**
     * The store config and IAP JSON are parsed again on every SKU emission. A null list, or a null
     * parse result, leaves the views untouched.
     */
    private fun bindSkuList(data: List<SkuDetailItem>?) {
        val storeConfig = StoreConfigItem.parse(BaseApplication.getInstance().getStoreConfigJson())
        val iapItems = IAPItem.parseList(BaseApplication.getInstance().getIapJson())
        if (data == null) return
        if (iapItems.isNull() || storeConfig.isNull() || data.isNull()) return
        // Keeps only SKUs whose productId has an IAP entry, and pairs each one with that entry.
        val skuInfos =
            data.filter { item ->
                !item.isNull() && !item.skuDetails.isNull() &&
                    iapItems.find { it.item == item.skuDetails.productId } != null
            }
                .map { item ->
                    SkuInfo(
                        item,
                        iapItems.find { it.item == item.skuDetails.productId })
                }
        val skuKeys = storeConfig?.items ?: mutableListOf()
        val itemsList = viewModel.ownedPurchaseList().value ?: mutableListOf()
        // Display order is store-config ids first, then the first product of each owned purchase.
        // For example, config [a_sync, b] plus owned [a_sync] gives [a_sync, b, a_sync].
        // distinct() reduces that to [a_sync, b], and mapNotNull drops any id with no matching
        // SkuInfo.
        val refIds = skuKeys + itemsList.map { it.products.firstOrNull() }
        val mappedData = refIds.distinct().mapNotNull { refId ->
            skuInfos.find { it.sku.skuDetails.productId == refId }
        }
        val dataToRender = mappedData.toList()
        with(binding) {
            // Only the first entry whose IAP id contains "sync" is used. If there is none, btnNext
            // gets no click handler.
            dataToRender.firstOrNull {
                it.iapItem?.item?.contains("sync") == true
            }?.let { skuInfo ->
                tvPrice.text = skuInfo.sku.skuDetails.offerToken
                tvFormat.text = skuInfo.iapItem?.format
                btnNext.setOnSafeClickListener {
                    startPurchase(skuInfo)
                }
            }
        }

    }

    private fun startPurchase(skuInfo: SkuInfo) {
        // Every "1" character is removed from the id before logging, so "sync1m" is logged as
        // "sync" plus "m", i.e. "syncm".
        trackEventWithParams(
            Analytics.dsItemClick,
            mapOf(
                Pair(
                    AnalyticsScreen.itemName,
                    skuInfo.sku.skuDetails.productId.replace("1", "")
                ),
                Pair(AnalyticsScreen.dsCondition, dsCondition)
            )
        )
        val products =
            IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        // True when the SKU has no purchases or none of them is acknowledged. Otherwise the
        // product is bought by id.
        if (skuInfo.sku.purchases?.filter { it.isAcknowledged }.isNullOrEmpty()) {
            val purchasedItems = viewModel.purchaseList().value ?: emptyList()
            // Checks whether any purchase in the live list already holds a product id containing
            // "sync".
            val isCurrentProductPurchased = purchasedItems.find {
                it.products.find { data -> data.contains("sync") }?.isNotEmpty() ?: false
            } != null
            val toPurchase =
                products.find { it.item.contains("sync") }
            // The flow starts only if no sync product is owned yet and the experiment config lists
            // a sync item. If either check fails, the tap does nothing.
            if (!isCurrentProductPurchased && toPurchase != null) {
                val purchases = purchasedItems.find { it.isAcknowledged }
                // Takes the first product id of the first acknowledged purchase, or null when
                // there is none, and passes it to launchBillingFlow.
                val token = purchases?.products?.firstOrNull()
                viewModel.launchBillingFlow(this, skuInfo.sku, token)
            }
        } else {
            viewModel.startPurchaseById(skuInfo.sku.skuDetails.productId)
        }
    }

    private fun setupLinks() {
        with(binding) {
            tvPrivacy.setOnSafeClickListener {
                this@DsSaveSyncActivity.openUrlChooser(
                    this@DsSaveSyncActivity.getString(R.string.policy_link),
                    getString(R.string.policy_title)
                )
                dismissDialog(this@DsSaveSyncActivity)
            }
            tvTerm.setOnSafeClickListener {
                this@DsSaveSyncActivity.openUrlChooser(
                    this@DsSaveSyncActivity.getString(R.string.term_link),
                    getString(R.string.term_title)
                )
                dismissDialog(this@DsSaveSyncActivity)
            }
            // toSpanned lets the string resource carry markup. onSkuDetailsLoaded later overwrites
            // this text through setSubscriptionText.
            tvTermDescription.text = getString(R.string.subscription_term).toSpanned()
        }
    }

    override fun createStoreConfig(): BillingViewModel {
        return viewModel
    }

    /**
     * Both the adapter and the recycler view are null; the single offer is rendered by bindSkuList
     * instead.
     */
    override fun createRecyclerAdapter(): AdapterBase<*>? {
        return null
    }

    override fun shouldShowPurchases(): Boolean {
        return FeatureFlags.isEnabled()
    }

    override fun getRecyclerView(): RecyclerView? {
        return null
    }

    /**
     * Unlike the purchaseList observer, this runs the callback for any non-empty list, with no
     * "sync" filter. It also leaves the screen open, so one purchase can fire the callback from
     * both paths.
     */
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isNotEmpty()) {
            purchasedCallback()
        }
    }

    override fun onSkuDetailsLoaded(fullSkuDetail: List<SkuInfo>, showingSkuDetail: List<SkuInfo>) {
        if (promoShown) return
        if (showingSkuDetail.isNotEmpty()) {
            promoShown = true
            showingSkuDetail.firstOrNull {
                it.isPromoted
            }?.let {
                promotedSku = it
            }
            // The term text is built from the shown SKUs even when none of them is promoted.
            binding.tvTermDescription.setSubscriptionText(showingSkuDetail)
        }
    }

    private fun setupEdgeToEdge() {
        // API 30 and later use the window's own call; older versions extend the layout with
        // FLAG_LAYOUT_NO_LIMITS. WindowCompat then applies the same setting on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            applyWindowInsets(view, insets)
        }
    }

    private fun applyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = systemBarsInsets.left
            bottomMargin = systemBarsInsets.bottom
            rightMargin = systemBarsInsets.right
        }.also {
            view.layoutParams = it
        }
        // Returning CONSUMED keeps child views from receiving these insets.
        return WindowInsetsCompat.CONSUMED
    }

    override fun attachBaseContext(newBase: Context?) {
        // Forces fontScale to 1 so user text-size settings don't resize this layout. The override
        // is applied only when the scale differs, and must be applied before
        // super.attachBaseContext.
        val override = Configuration(newBase?.resources?.configuration)
        override.apply {
            if (this.fontScale != 1f) {
                this.fontScale = 1f
                applyOverrideConfiguration(this)
            }
        }
        super.attachBaseContext(newBase)
    }

    override fun isLoadingEnabled(): Boolean {
        return true
    }
}
