/*
 * StoreActivity shows a list of purchasable store items and starts Google Play billing for the
 * item the user taps. It gets its BillingViewModel from Koin and passes it, the adapter, the
 * recycler view and the store name to CommonZennoToActivity through overrides. setupView sets the
 * screen orientation, the edge-to-edge window and the legal links and gradient text, and then
 * reads the intent extras. onResume connects item clicks to click logging and startPurchase. The
 * first non-empty SKU load preselects an item and refreshes the list once. A load error shows a
 * dialog, and dismissing it closes the screen.
 */
package com.game.boy.mobile.store

import app.store.StoreItemAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.objects.StoreConfigItem
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityStoreBinding
import com.game.boy.mobile.feature.dialog.DsErrorDialog
import com.game.boy.mobile.feature.dialog.FavoriteDialog
import androidx.core.view.WindowCompat.setDecorFitsSystemWindows
import gba.game.emulator.metaverse.R
import org.koin.core.context.GlobalContext
import app.reload.dismissDialog
import app.reload.openUrlChooser
import app.billing.ui.AdapterBase
import app.remoteconfig.ExperimentConfig
import app.ads.ScreenSize
import app.subscription.setSubscriptionText
import app.tracking.Analytics
import app.tracking.BillingViewModel
import unnamed.FeatureFlags
import app.utils.FromScreen
import app.utils.OpenLinkEvent
import app.utils.setOnSafeClickListener

class StoreActivity :
    CommonZennoToActivity<ActivityStoreBinding>(ActivityStoreBinding::class.java) {
    /**
     * Filled from intent extras in initData and only passed on to logPurchaseClick when an item is
     * clicked.
     */
    private var isAutoShow = false
    private var dsCondition: String? = null
    private var extraInfo: Map<String, String> = emptyMap()
    /**
     * Resolved from Koin's global context on first use; the lazy delegate caches it, so
     * getViewModel and createStoreConfig return the same instance.
     */
    private val billingViewModel: BillingViewModel by lazy {
        GlobalContext.get().get<BillingViewModel>()
    }
    private val storeAdapter: StoreItemAdapter by lazy { StoreItemAdapter() }
    /**
     * Makes onSkuDetailsLoaded act only on its first call that brings a non-empty list.
     */
    private var isLoaded = false
    /**
     * Set by the preselection in onSkuDetailsLoaded and again on each item click.
     */
    private var selectedSku: SkuInfo? = null

    /**
     * A missing auto-show flag reads as false and a missing condition as null, which the click
     * logging later sends as an empty string.
     */
    private fun initData() {
        isAutoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION")
        // A missing extra, or one that is not a HashMap, leaves extraInfo as an empty map.
        val extras = intent?.extras?.get("KEY_EXTRA_INFO") as? HashMap<String, String>
        extraInfo = extras?.toMap() ?: emptyMap()
    }

    companion object {
        /**
         * Does nothing when context is null. NEW_TASK is added only when isNewTask is exactly
         * true, so both null and false leave it out, and fromScreen is stored under FROM_SCREEN.
         */
        fun launch(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            isNewTask: Boolean?,
            fromScreen: FromScreen?
        ) {
            if (context != null) {
                val intent = CommonZennoToActivity.createIntent(
                    context,
                    StoreActivity::class.java,
                    isAtLaunch,
                    isAutoShow,
                    dsCondition,
                    extraInfo
                )
                if (isNewTask == true) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtra("FROM_SCREEN", fromScreen)
                context.startActivity(intent)
            }
        }
    }

    override fun getViewModel(): BillingViewModel {
        return billingViewModel
    }

    private fun getAdapter(): StoreItemAdapter {
        return storeAdapter
    }

    private fun startPurchase(skuInfo: SkuInfo) {
        // The store config is parsed from the string form of the pair's second value; it is used
        // only to find lifetime items in the purchase history.
        val adConfigItem = IAPItem.parseList(
            ExperimentConfig.itemStoreConfig.second.toString()
        )
        val sku = skuInfo.sku
        val list: List<Purchase>? = sku.purchases
        // A null purchase list makes this null, and isNullOrEmpty treats that like an empty list,
        // so the history checks in the else branch run.
        val acknowledgedPurchase =
            list?.filter { it.isAutoRenewing }
        // When any purchase of the SKU is auto-renewing, the product goes to handleOwnedProduct and no
        // purchase flow starts.
        if (!acknowledgedPurchase.isNullOrEmpty()) {
            getViewModel().handleOwnedProduct(sku.skuDetails.productId)
        } else {
            // A null LiveData value becomes an empty list, so no lifetime item is found and
            // launchPurchase runs with oldSku null.
            val purchaseHistoryRecords =
                getViewModel().getPurchaseHistory().value ?: emptyList()
            // Stop when a lifetime item has already been purchased
            val purchaseHistory =
                purchaseHistoryRecords.firstOrNull { PurchaseHistory ->
                    adConfigItem.firstOrNull { itemIAP ->
                        PurchaseHistory.products.firstOrNull { it == itemIAP.item } != null
                                && itemIAP.isLifetime
                    } != null
                }
            // Example: a history record with products ["x"] and a config item whose item is "x"
            // with isLifetime true makes this non-null, and the method returns without starting a
            // purchase.
            if (purchaseHistory != null) {
                return
            } else {
                // Searches the same history list again, this time for the first auto-renewing
                // record of any product.
                val purchaseHistory =
                    purchaseHistoryRecords.firstOrNull {
                        it.isAutoRenewing
                    }
                // The first product of the first auto-renewing history record becomes oldSku. It
                // stays null when no record passes or its product list is empty, and the purchase
                // then launches without an old SKU.
                val currentItem =
                    purchaseHistory?.products
                        ?.let {
                            if (it.isNotEmpty()) it.first()
                            else null
                        }
                getViewModel().launchPurchase(
                    activity = this,
                    skuDetail = skuInfo.sku,
                    oldSku = currentItem
                )
            }
        }
    }


    /**
     * On Android R and later the platform call is used, and on older versions
     * FLAG_LAYOUT_NO_LIMITS is set; the compat call below runs in both cases.
     */
    private fun setupWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        setDecorFitsSystemWindows(window, false)

        // Handle window insets
        ViewCompat.setOnApplyWindowInsetsListener(viewbinding.root) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val mlp =
                v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.leftMargin = systemBars.left
            mlp.bottomMargin = systemBars.bottom
            mlp.rightMargin = systemBars.right
            v.layoutParams = mlp
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * The top margin of the terms title is 93.25% of ScreenSize.height, truncated by toInt; a
     * height of 2000 gives 1865.
     */
    private fun setupLegalText() = with(viewbinding) {
        val titleParams = tvTermTitle.layoutParams as ViewGroup.MarginLayoutParams
        titleParams.setMargins(
            0,
            ScreenSize.height.times(0.9325).toInt(),
            0,
            0,
        )
        tvTermTitle.layoutParams = titleParams
        // Each of the three links posts OpenLinkEvent, opens a URL chooser with its link and title
        // strings, and then calls dismissDialog on this activity.
        tvPrivacy.setOnSafeClickListener {
            Analytics.post(OpenLinkEvent)
            openUrlChooser(
                getString(R.string.policy_link),
                getString(R.string.policy_title)
            )
            dismissDialog(this@StoreActivity)
        }
        tvTerm.setOnSafeClickListener {
            Analytics.post(OpenLinkEvent)

            openUrlChooser(
                getString(R.string.term_link),
                getString(R.string.term_title)
            )
            dismissDialog(this@StoreActivity)
        }
        tvCancel.setOnSafeClickListener {
            Analytics.post(OpenLinkEvent)

            openUrlChooser(
                getString(R.string.management_subscription_link),
                getString(R.string.management_subscription_title)
            )
            dismissDialog(this@StoreActivity)
        }
        // onSkuDetailsLoaded later calls setSubscriptionText on this same view once SKUs arrive.
        tvTermDescription.text =
            Html.fromHtml(getString(R.string.subscription_term), Html.FROM_HTML_MODE_LEGACY)

        // All three widths are measured with tvDescription1's paint. Each gradient runs diagonally
        // from (0,0) to (text width, text size); null positions spread the three colors evenly,
        // and CLAMP repeats the end colors beyond that span.
        val width1 = tvDescription1.paint.measureText(tvDescription1.text.toString())
        val width2 = tvDescription1.paint.measureText(tvDescription2.text.toString())
        val width3 = tvDescription1.paint.measureText(tvDescription3.text.toString())
        val shader1: Shader = LinearGradient(
            0f, 0f,
            width1,
            tvDescription1.textSize,
            intArrayOf(
                Color.parseColor("#FF0099"),
                Color.parseColor("#FD1D1D"),
                Color.parseColor("#FCB045")
            ),
            null,
            Shader.TileMode.CLAMP
        )
        val shader2: Shader = LinearGradient(
            0f, 0f,
            width2,
            tvDescription2.textSize,
            intArrayOf(
                Color.parseColor("#FF0099"),
                Color.parseColor("#FD1D1D"),
                Color.parseColor("#FCB045")
            ),
            null,
            Shader.TileMode.CLAMP
        )
        val shader3: Shader = LinearGradient(
            0f, 0f,
            width3,
            tvDescription3.textSize,
            intArrayOf(
                Color.parseColor("#FF0099"),
                Color.parseColor("#FD1D1D"),
                Color.parseColor("#FCB045")
            ),
            null,
            Shader.TileMode.CLAMP
        )

        // Each shader is sized to its own text, so the full color range spans every line whatever
        // its length.
        tvDescription1.paint.shader = shader1
        tvDescription2.paint.shader = shader2
        tvDescription3.paint.shader = shader3
    }

    override fun attachBaseContext(newBase: Context?) {
        // The font scale is forced to 1 so the system font size setting cannot change this layout;
        // the override is applied only when the scale differs.
        val newOverride = Configuration(newBase?.resources?.configuration)
        if (newOverride.fontScale != 1f) {
            newOverride.fontScale = 1f
            applyOverrideConfiguration(newOverride)
        }

        // The override configuration is applied before the base context is attached.
        super.attachBaseContext(newBase)
    }

    override fun setupView(savedInstanceState: Bundle?) {
        // On API 26 exactly the orientation is left unspecified; on every other version it is
        // locked to portrait.
        requestedOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.navigationBarColor = Color.BLACK

        setupWindow()

        setupLegalText()

        // The extras are read before onResume sets the click listener, so clicks always log the
        // values from the intent.
        initData()

        viewbinding.ivBack.setOnSafeClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is set again on every resume, not just once in setupView.
        storeAdapter.setOnItemClick { position, item ->
            getViewModel().logPurchaseClick(
                storeAdapter::class.java.simpleName,
                storeAdapter.javaClass.simpleName,
                isAutoShow,
                dsCondition ?: "",
                "",
                extraInfo
            )
            // Each click first logs with the adapter's simple class name, passed twice, and then
            // starts the purchase for the tapped SKU.
            selectedSku = item
            startPurchase(skuInfo = item)
        }
    }

    override fun createStoreConfig(): BillingViewModel {
        return getViewModel()
    }

    /**
     * The store name comes from StoreConfigItem and is not read from the intent.
     */
    override fun getStoreName(): String {
        return StoreConfigItem.storeName()
    }

    /**
     * Returns the same lazily created adapter that onResume and onSkuDetailsLoaded use.
     */
    override fun createRecyclerAdapter(): AdapterBase<*> {
        return getAdapter()
    }

    /**
     * Whether purchases are shown depends only on the feature flag.
     */
    override fun shouldShowPurchases(): Boolean {
        return FeatureFlags.isEnabled()
    }

    override fun getRecyclerView(): RecyclerView {
        // The view is looked up by id on every call; it is not cached.
        return findViewById(R.id.rvStore)
    }

    /**
     * Purchase updates need no handling in this activity; the body is empty.
     */
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {}

    override fun onSkuDetailsLoaded(
        fullSkuDetail: List<SkuInfo>,
        showingSkuDetail: List<SkuInfo>
    ) {
        // An empty list leaves isLoaded false, so a later non-empty load still runs. Example: an
        // empty first call does nothing, a second call with 3 items runs this block, and a third
        // call is ignored.
        if (!isLoaded && showingSkuDetail.isNotEmpty()) {
            isLoaded = true
            // The preselected SKU is the first one whose productType is "inapp" or which is promoted.
            // If none match, selectedSku keeps its current value.
            val sku =
                showingSkuDetail.firstOrNull { it.sku.skuDetails.productType == "inapp" || it.isPromoted }
            if (sku != null) {
                selectedSku = sku
            }
            // Refreshes every row; the adapter's data is not set here.
            storeAdapter.notifyDataSetChanged()
            viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
        }
    }

    override fun onLoadError() {
        // The dialog is only shown while the activity is neither finishing nor destroyed.
        // Dismissing it calls dismissLoadingAndClose.
        if (!isDestroyed && !isFinishing) {
            // The dialog's fragment tag is FavoriteDialog's simple class name.
            DsErrorDialog().apply {
                setOnDismiss {
                    this@StoreActivity.dismissLoadingAndClose()
                }
            }.show(supportFragmentManager, FavoriteDialog::class.java.simpleName)
        }
    }

    override fun isLoadingEnabled(): Boolean {
        // Loading is always enabled for this store screen.
        return true
    }

}
