/*
 * Runs a store screen at launch that shows products in a three-column grid and buys the
 * highlighted one. Launcher.start saves a purchase callback in a static field and builds the
 * intent. setupView reads the extras, sizes views from the screen height, starts a timer that
 * reveals the back button, and observes the billing view model. Each product list goes through
 * bindItems, which joins store config, IAP config and current purchases into ordered entries and
 * records the promoted one. Any non-empty purchase update closes the screen and fires the saved
 * callback.
 */
package com.game.boy.mobile.ds

import app.sku.SkuAdapter
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.ExperimentConfig
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.ui.AdapterBase
import eightbitlab.com.blurview.RenderScriptBlur
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityDsAtLaunchV3Binding
import app.tracking.BillingViewModel
import app.tracking.Analytics as EventBus
import app.base.BaseApplication
import app.reload.toStringMap
import gba.game.emulator.metaverse.R
import org.koin.android.ext.android.inject
import app.ads.ScreenSize
import app.billing2.SkuDetailItem
import app.subscription.setSubscriptionText
import app.zennoto.trackEventWithParams
import app.utils.ExitStoreEvent
import app.utils.FromScreen
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import unnamed.FeatureFlags
import app.reload.isNull
import app.reload.openUrlChooser
import app.reload.vibrate
import kotlin.math.roundToInt

class DsAtLaunchV3Activity :
    CommonZennoToActivity<ActivityDsAtLaunchV3Binding>(ActivityDsAtLaunchV3Binding::class.java) {

    companion object Launcher {
        /**
         * Shared by every instance and replaced on each start call, so only the most recent
         * caller's callback runs when onPurchasesUpdated fires.
         */
        private var purchasedCallback: () -> Unit = {}

        fun start(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            isNewTask: Boolean? = false,
            fromScreen: FromScreen? = null,
            purchasedCallBack: () -> Unit = {}
        ) {
            // The callback is stored before the null-context check, so a call with a null context
            // still replaces it even though nothing is launched.
            this.purchasedCallback = purchasedCallBack
            context?.let {
                val intent = createIntent(
                    context,
                    DsAtLaunchV3Activity::class.java,
                    isAtLaunch,
                    isAutoShow,
                    dsCondition,
                    extraInfo
                )
                // isNewTask is nullable, and only an explicit true adds the flag; false and null
                // both leave the intent unchanged.
                if (isNewTask == true) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtra("FROM_SCREEN", fromScreen)
                context.startActivity(intent)
            }
        }
    }

    private val viewModel: BillingViewModel by inject()
    private var autoShow: Boolean = false
    private var skuListLoaded: Boolean = false
    private var promotedSku: SkuInfo? = null
    private var dsCondition: String = ""
    private var extraInfo: Map<String, String> = emptyMap()

    // Shows the back button once the countdown has finished
    private inner class ShowBackTimer : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            // launchWhenResumed holds the visibility change until the activity is resumed, so the
            // back button is not touched while the screen is paused.
            lifecycleScope.launchWhenResumed { viewbinding.ivBack.setVisible() }
        }
    }

    /**
     * Started in setupView and cancelled in onDestroy, so onFinish cannot run after the screen is
     * gone.
     */
    private val timer = ShowBackTimer()
    private val adapter by lazy { SkuAdapter() }

    private fun readIntentExtras() {
        autoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION") ?: ""
        // If the extra is missing or is not a HashMap, the safe cast yields null and extraInfo
        // falls back to an empty map.
        extraInfo = intent?.extras?.get("KEY_EXTRA_INFO")
            ?.let { it as? HashMap<String, String> }
            ?.toStringMap() ?: emptyMap()
    }

    private fun bindClickListeners() {
        with(viewbinding) {
            ivBack.setOnSafeClickListener { onBackPressed() }
            ivBuy.setOnSafeClickListener {
                // Does nothing while promotedSku is null, that is, before a promoted item loads or
                // the user taps a grid item.
                promotedSku?.let { startPurchase(it) }
            }
        }
    }

    private fun observeData() {
        // Any non-empty purchase list closes the screen through onBackPressed, which also posts
        // ExitStoreEvent.
        viewModel.purchases().observe(this) { if (it.isNotEmpty()) onBackPressed() }
        viewModel.skus().observe(this) { bindItems(it) }
    }

    private fun startPurchase(sku: SkuInfo) {
        // Every "1" character is removed from the product id before it is logged; for example,
        // "gold1year" is tracked as "goldyear".
        trackEventWithParams(Analytics.dsItemClick, mapOf(AnalyticsScreen.itemName to sku.sku.skuDetails.productId.replace("1", ""),
            AnalyticsScreen.dsCondition to dsCondition))

        // Check if user is already Lifetime before showing purchase dialog
        val iapItems = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        // Keeps only acknowledged purchases of this product; the result is null when the product
        // has no purchase list.
        val purchased = sku.sku.purchases?.filter { it.isAcknowledged }

        // No acknowledged purchase of this product starts a new purchase flow; an existing one is
        // routed to purchaseById instead.
        if (purchased.isNullOrEmpty()) {
            val myPurchases = viewModel.purchases().value ?: emptyList()
            // Returns without any dialog if any product of any current purchase matches a config
            // item flagged isLifetime.
            if (myPurchases.any { purchase ->
                iapItems.any { (purchase.products.any { p -> it.item == p }) && it.isLifetime }
            }) {
                return // User already has Lifetime, don't show purchase dialog
            }
            // Passes the last product of the first acknowledged purchase as the item being
            // replaced, or null when there is none.
            val products = myPurchases.firstOrNull { it.isAcknowledged }?.products
            val itemPurchased = if (!products.isNullOrEmpty()) products.last() else null
            viewModel.purchase(this@DsAtLaunchV3Activity, sku.sku, itemPurchased)
        } else {
            viewModel.purchaseById(sku.sku.skuDetails.productId)
        }
    }

    /** Enables edge-to-edge display */
    private fun setupEdgeToEdge() {
        // API 30 and later use the window method, and older versions use FLAG_LAYOUT_NO_LIMITS;
        // the compat call below then runs on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)

        ViewCompat.setOnApplyWindowInsetsListener(viewbinding.root) { v, windowInsets ->
            applyWindowInsets(v, windowInsets)
        }
    }

    /** Applies system-bar insets as margins */
    private fun applyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The top margin is left unset, so the content can draw under the status bar, while the
        // left, right and bottom sides clear the system bars.
        val mlp = view.layoutParams as ViewGroup.MarginLayoutParams
        mlp.leftMargin = systemBars.left
        mlp.bottomMargin = systemBars.bottom
        mlp.rightMargin = systemBars.right
        view.layoutParams = mlp
        // Returning CONSUMED means child views receive no further insets.
        return WindowInsetsCompat.CONSUMED
    }

    override fun isLoadingEnabled(): Boolean = true

    override fun attachBaseContext(newBase: Context?) {
        val baseResources = newBase?.resources
        val conf = Configuration(baseResources?.configuration)
        // Forces a font scale of 1 so the system font size cannot enlarge text in this
        // proportionally sized layout; the configuration is only overridden when the scale
        // differs.
        if (conf.fontScale != 1.0f) {
            conf.fontScale = 1.0f
            applyOverrideConfiguration(conf)
        }
        super.attachBaseContext(newBase)
    }

    private fun bindItems(skuList: List<SkuDetailItem>) {
        // The pool is cleared and the adapter refreshed before the guard below, so an early return
        // leaves the old items in place.
        viewbinding.rvItems.recycledViewPool.clear()
        adapter.notifyDataSetChanged()
        val storeConfigItem = StoreConfigItem.parse(BaseApplication.getInstance().getStoreConfigJson())
        val iapItems = IAPItem.parseList(BaseApplication.getInstance().getIapJson())
        if (iapItems.isNull() || storeConfigItem.isNull() || skuList.isNull()) return
        // Keeps only products listed in the IAP config and pairs each one with its matching
        // IAPItem.
        val skuInfos = skuList.filter { !it.skuDetails.isNull() && iapItems.any { item -> item.item == it.skuDetails.productId } }
            .map { SkuInfo(it, iapItems.firstOrNull { item -> item.item == it.skuDetails.productId }) }
        // Store config ids come first, then the first product of each purchase. distinct keeps the
        // first occurrence, and ids without loaded details are dropped. For example, config [a,b]
        // and purchases [b,c] give [a,b,c].
        val skuInfoList = ((storeConfigItem?.items ?: emptyList()) + (viewModel.purchases().value
            ?: emptyList()).map { purchase ->
            if (purchase.products.isNotEmpty()) {
                purchase.products.first()
            } else null
        })
            .distinct()
            .mapNotNull { skuId ->
                skuInfos.firstOrNull {
                    it.sku.skuDetails.productId == skuId
                }
            }
            .toMutableList()
        // With several in-app items, drop the first one that has no purchases
        val inapp = skuInfoList.count { it.sku.skuDetails.productType == "inapp" }
        // For example, in-app items x (no purchases) and y (purchased) leave only y; with a single
        // in-app item nothing is removed.
        if (inapp > 1) {
            val item = skuInfoList.firstOrNull { it.sku.skuDetails.productType == "inapp" && it.sku.purchases.isNullOrEmpty() }
            item?.let { skuInfoList.remove(it) }
        }
        // The last promoted entry wins; if none is promoted, promotedSku keeps its earlier value.
        skuInfoList.forEach { if (it.isPromoted) promotedSku = it }
        adapter.updateItems(skuInfoList)
    }

    private fun setupPrivacyText() {
        viewbinding.apply {
            tvPrivacy.setOnSafeClickListener {
                openUrlChooser(getString(R.string.policy_link), getString(R.string.policy_title))
                this@DsAtLaunchV3Activity.vibrate()
            }
            tvTerm.setOnSafeClickListener {
                openUrlChooser(getString(R.string.term_link), getString(R.string.term_title))
                this@DsAtLaunchV3Activity.vibrate()
            }
            tvTermDescription.text = Html.fromHtml(
                getString(R.string.subscription_term),
                Html.FROM_HTML_MODE_LEGACY
            )
        }
    }

    private fun applyLayoutMargins() {
        viewbinding.apply {
            // Three columns, with the list height fixed below as a fraction of the screen height.
            rvItems.layoutManager = GridLayoutManager(this@DsAtLaunchV3Activity, 3)
            rvItems.adapter = adapter
            rvItems.isNestedScrollingEnabled = false
            bvSubTitle.setupWith(root, RenderScriptBlur(this@DsAtLaunchV3Activity))
                .setBlurRadius(4f)
            (ivTitle.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Positions are fractions of ScreenSize.height. At height 2000 they give title
                // 130, subtitle 250, center 405, buy button 1620 and list top 1035.
                topMargin = (ScreenSize.height * 0.065).roundToInt()
            }.also { ivTitle.layoutParams = it }
            (cvSubTitle.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = (ScreenSize.height * 0.125).roundToInt()
            }.also { cvSubTitle.layoutParams = it }
            (ivCenter.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = (ScreenSize.height * 0.2025).roundToInt()
            }.also { ivCenter.layoutParams = it }
            (ivBuy.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = (ScreenSize.height * 0.81).roundToInt()
            }.also { ivBuy.layoutParams = it }
            llPrivacyTerm.layoutParams = llPrivacyTerm.layoutParams.apply {
                // Heights use toInt, which truncates, while margins are rounded; at height 2000
                // this gives 102 here and 492 for the list.
                height = (ScreenSize.height * 0.05125).toInt()
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            rvItems.layoutParams = rvItems.layoutParams.apply {
                height = (ScreenSize.height * 0.24625).toInt()
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            (rvItems.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = (ScreenSize.height * 0.5175).roundToInt()
            }.also { rvItems.layoutParams = it }
        }
    }

    override fun setupView(savedInstanceState: Bundle?) {
        // Only API 26 exactly gets an unspecified orientation; every other version is locked to
        // portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        window.navigationBarColor = Color.BLACK
        setupEdgeToEdge()
        with(viewbinding) {
            setupPrivacyText()
            // Extras are read here, so autoShow, dsCondition and extraInfo are set before onResume
            // passes them to initialize.
            readIntentExtras()
            bindClickListeners()
            timer.start()
            applyLayoutMargins()
            // Observers are attached last, after the adapter and click listeners exist to receive
            // the first list.
            observeData()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Posted after super, on every back press, including ones triggered by a purchase.
        EventBus.post(ExitStoreEvent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The close event uses the dsCondition read from the intent.
        trackEventWithParams(Analytics.dsClose, mapOf(AnalyticsScreen.dsCondition to dsCondition))
        timer.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so one visit can log several impressions and reinitialise the view
        // model several times.
        trackEventWithParams(Analytics.dsImpr, mapOf(AnalyticsScreen.dsCondition to dsCondition))
        viewModel.initialize(
            this::class.java.simpleName,
            this::class.java.simpleName,
            autoShow,
            dsCondition,
            "",
            extraInfo
        )
        // Tapping a grid item makes it the buy target and replaces the promoted default.
        adapter.itemClickListener = { _, item ->
            promotedSku = item
        }
    }

    override fun createRecyclerAdapter(): AdapterBase<*>? {
        // Returns null; the grid's adapter is attached in applyLayoutMargins instead.
        return null
    }

    override fun createStoreConfig(): BillingViewModel {
        return viewModel
    }

    override fun shouldShowPurchases(): Boolean {
        // Whether purchases are shown follows FeatureFlags.
        return FeatureFlags.isEnabled()
    }

    override fun getRecyclerView(): RecyclerView? {
        return null
    }

    // This callback is invoked when purchases have been updated.
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isNotEmpty()) {
            // Runs the static callback from Launcher.start whenever the list is non-empty.
            purchasedCallback()
        }
    }

    // This callback is invoked when SKU details have been loaded.
    override fun onSkuDetailsLoaded(
        fullSkuDetail: List<SkuInfo>,
        showingSkuDetail: List<SkuInfo>
    ) {
        // skuListLoaded makes this run once, on the first non-empty list; later loads are ignored
        // here, though bindItems still updates promotedSku.
        if (!skuListLoaded && showingSkuDetail.isNotEmpty()) {
            skuListLoaded = true

            // Set promoted SKU to the promoted item in the list, if present.
            showingSkuDetail.firstOrNull { it.isPromoted }?.let { promotedItem: SkuInfo ->
                promotedSku = promotedItem
            }

            // Set text for subscription option, if available.
            viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
        }
    }
}
