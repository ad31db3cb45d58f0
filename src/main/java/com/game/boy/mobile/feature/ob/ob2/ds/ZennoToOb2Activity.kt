/*
 * Subscription store screen that lists products, lets the user pick one and starts a purchase or a
 * product query for it. createStoreConfig, createRecyclerAdapter and getRecyclerView give the
 * inherited activity the view model, adapter and list, and it reports back through
 * onSkuDetailsLoaded and onPurchasesUpdated. setupView reads the intent extras into autoShow,
 * dsCondition and extraInfo, and onResume sends them to tracking and to setupScreen. selectedSku
 * is the shared choice: the first product load and item taps set it, and the Next button passes it
 * to handlePurchase. Any non-empty purchase update closes the screen.
 */
package com.game.boy.mobile.feature.ob.ob2.ds

import app.billing.ui.AdapterBase
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityDirectStoreOb2Binding
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.ExperimentConfig
import app.remoteconfig.Analytics as ScreenTracker
import app.tracking.Analytics
import app.tracking.BillingViewModel
import app.zennoto.trackEventWithParams
import gba.game.emulator.metaverse.R
import app.ads.loadImage
import app.reload.openUrlChooser
import app.reload.dismissDialog
import org.koin.android.ext.android.inject
import store.ZennoToAdapter
import app.subscription.setSubscriptionText
import app.utils.FromScreen
import app.utils.ExitStoreEvent
import app.utils.ScreenEvent
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import unnamed.FeatureFlags

class ZennoToOb2Activity :
    CommonZennoToActivity<ActivityDirectStoreOb2Binding>(ActivityDirectStoreOb2Binding::class.java) {
    var autoShow = false
    /**
     * Set once so that only the first non-empty product list picks a default selection.
     */
    var skuListLoaded = false
    /**
     * Stays null until a product is chosen, and while it is null the Next button does nothing.
     */
    var selectedSku: SkuInfo? = null
    var dsCondition: String = ""
    var extraInfo: Map<String, String> = emptyMap()

    /**
     * Until this runs, the three fields keep their defaults, and onResume sends whatever they
     * hold.
     */
    private fun readIntentExtras() {
        autoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION") ?: ""
        @Suppress("UNCHECKED_CAST")
        val bundle = intent?.extras?.get("KEY_EXTRA_INFO") as? HashMap<String, String>
        extraInfo = bundle?.toMap() ?: emptyMap()
    }

    /**
     * Koin resolves this lazily on first use, so getStoreViewModel and createStoreConfig return
     * the same instance.
     */
    private val viewModel: Lazy<BillingViewModel> = inject<BillingViewModel>()
    private val skuAdapter: Lazy<ZennoToAdapter> = lazy { ZennoToAdapter() }
    override fun isLoadingEnabled(): Boolean = true
    fun getStoreViewModel(): BillingViewModel = viewModel.value
    fun getSkuAdapter(): ZennoToAdapter = skuAdapter.value

    companion object {
        fun launch(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            isNewTask: Boolean?,
            fromScreen: FromScreen?
        ) {
            // With a null context no intent is built, and each later safe call skips, so nothing
            // is started.
            val intent = context?.let {
                CommonZennoToActivity.createIntent(
                    it,
                    ZennoToOb2Activity::class.java,
                    isAtLaunch,
                    isAutoShow,
                    dsCondition,
                    extraInfo
                )
            }
            // A null isNewTask is treated like false.
            if (isNewTask == true)
                intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent?.putExtra("FROM_SCREEN", fromScreen)
            context?.startActivity(intent)
        }
    }

    /**
     * If the chosen product already has an auto-renewing purchase, it is only queried again.
     * Otherwise a purchase starts, unless an owned purchase contains an item marked lifetime in
     * the experiment's item list. In that case nothing happens.
     */
    fun handlePurchase(info: SkuInfo) {
        val listSku =
            IAPItem.Companion.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        // True when the product has no auto-renewing purchases. For example, one auto-renewing
        // purchase gives false, which leads to the query branch.
        val purchased = info.sku.purchases?.filter { it.isAutoRenewing }.isNullOrEmpty()
        if (purchased.not()) {
            getStoreViewModel().queryProduct(info.sku.skuDetails.productId)
        } else if (getStoreViewModel().purchases.value
                ?.firstOrNull { _purchase ->
                    listSku.any { _sku -> _sku.isLifetime && _purchase.products.contains(_sku.item) }
                } == null) {
            // No lifetime product is owned yet; pass the product of an existing purchase, if any
            val existPurchaseSubId =
                run {
                    val purchases = getStoreViewModel().purchases.value ?: emptyList()
                    // ifEmpty turns an empty product list into null, so first() is never called on
                    // an empty list. With no auto-renewing purchase, null is passed.
                    purchases.firstOrNull { it.isAutoRenewing }?.products?.ifEmpty { null }?.first()
                }
            getStoreViewModel().purchase(this, info.sku, existPurchaseSubId)
        }
    }

    fun setupWindowInsets() {
        // setDecorFitsSystemWindows exists only from API 30. Older versions get the
        // layout-in-screen flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            window.setDecorFitsSystemWindows(false)
        else window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        )

        // Keep the content clear of the system bars, except at the top
        ViewCompat.setOnApplyWindowInsetsListener(viewbinding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The top margin is left unchanged, so the content can draw under the status bar.
            // Returning CONSUMED stops the insets from reaching child views.
            val mlp = view.layoutParams as ViewGroup.MarginLayoutParams
            mlp.leftMargin = systemBars.left
            mlp.bottomMargin = systemBars.bottom
            mlp.rightMargin = systemBars.right
            view.layoutParams = mlp
            WindowInsetsCompat.CONSUMED
        }
    }

    fun setupLinks() {
        with(viewbinding) {
            tvPrivacy.setOnSafeClickListener {
                openUrlChooser(
                    getString(R.string.policy_link),
                    getString(R.string.policy_title)
                )
                // The dialog is dismissed after the link chooser is opened.
                dismissDialog(this@ZennoToOb2Activity)
            }
            tvTerm.setOnSafeClickListener {
                openUrlChooser(
                    getString(R.string.term_link),
                    getString(R.string.term_title)
                )
                dismissDialog(this@ZennoToOb2Activity)
            }

            tvTermDescription.text =
                Html.fromHtml(
                    getString(R.string.subscription_term),
                    Html.FROM_HTML_MODE_LEGACY
                )
        }
    }

    fun loadBanner() {
        viewbinding.ivOb.loadImage(
            ContextCompat.getDrawable(this, R.drawable.ob2_ds_banner)
        )
    }

    /**
     * The copied configuration is applied only when the scale differs from 1.0. Text therefore
     * keeps the same size at any system setting.
     */
    override fun attachBaseContext(newBase: Context?) {
        // Ignore the system font scale on this screen
        val override = Configuration(newBase?.resources?.configuration)
        if (override.fontScale != 1.0f) {
            override.fontScale = 1.0f
            applyOverrideConfiguration(override)
        }
        super.attachBaseContext(newBase)
    }

    override fun setupView(savedInstanceState: Bundle?) {
        // Only API 26 leaves the orientation unspecified. Every other version locks the screen to
        // portrait.
        requestedOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The screen event is posted only on a fresh start, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) {
            Analytics.post(ScreenEvent.instance)
        }
        window.navigationBarColor = Color.BLACK
        setupWindowInsets()
        loadBanner()
        val binding = viewbinding

        setupLinks()
        readIntentExtras()
        binding.ivBack.setOnSafeClickListener {
            onBackPressed()
        }
        // The back button gets its listener at once but is made visible only after 3000 ms.
        binding.ivBack.postDelayed({
            binding.showBackButton()
        }, 3000)
        binding.btnNext.setOnSafeClickListener {
            selectedSku?.let {
                handlePurchase(it)
            }
        }
    }

    /**
     * The exit event is posted after the default back handling, and it is also posted when a
     * purchase closes the screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.post(ExitStoreEvent)
    }

    private fun ActivityDirectStoreOb2Binding.showBackButton() {
        ivBack.setVisible()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These flags hide the navigation and status bars. They are set after super.onCreate.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun onResume() {
        super.onResume()
        // This runs on each resume, so every return to the screen records another impression and
        // calls setupScreen again.
        trackEventWithParams(
            ScreenTracker.dsImpr,
            mapOf(AnalyticsScreen.dsCondition to dsCondition),
        )
        getStoreViewModel().setupScreen(
            ZennoToOb2Activity::class.java.simpleName,
            ZennoToOb2Activity::class.java.simpleName,
            autoShow,
            dsCondition,
            "",
            extraInfo = extraInfo
        )
        // A tap stores the product and moves the adapter's highlight to the tapped position.
        getSkuAdapter().setOnItemClick { position, skuInfo ->
            selectedSku = skuInfo
            getSkuAdapter().setSelectedPosition(position)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun createStoreConfig(): BillingViewModel = getStoreViewModel()
    override fun createRecyclerAdapter(): AdapterBase<*> = getSkuAdapter()
    override fun shouldShowPurchases(): Boolean = FeatureFlags.isEnabled()
    override fun getRecyclerView(): RecyclerView = findViewById(R.id.rvDsOb2)
    /**
     * Any non-empty list closes the screen, whatever the purchases contain. An empty list is
     * ignored.
     */
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isNotEmpty())
            onBackPressed()
    }

    override fun onSkuDetailsLoaded(
        fullSkuDetail: List<SkuInfo>,
        showingSkuDetail: List<SkuInfo>
    ) {
        if (skuListLoaded.not() && showingSkuDetail.isNotEmpty()) {
            skuListLoaded = true
            // The default is the first in-app or promoted product. If none matches, selectedSku
            // keeps its earlier value.
            showingSkuDetail.find { _sku -> _sku.sku.skuDetails.productType == "inapp" || _sku.isPromoted }
                ?.let { selectedSku = it }
            val promotedBase = showingSkuDetail.find { _sku -> _sku.isPromoted }
            // The returned list is not used
            showingSkuDetail.minus(promotedBase)
            // Position 0 is highlighted whichever product was selected above.
            getSkuAdapter().setSelectedPosition(0)
            viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
        }
    }
}
