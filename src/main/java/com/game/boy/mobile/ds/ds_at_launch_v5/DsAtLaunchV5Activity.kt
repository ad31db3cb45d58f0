/*
 * Runs a launch-time store screen that lists SKUs in a SkuAdapter, keeps the user's choice and
 * buys or subscribes through an injected BillingViewModel. The base CommonZennoToActivity calls
 * the overridden hooks. setupView prepares the window, layout and links and reads the intent
 * extras. onResume then logs an impression, passes those extras to initScreen and wires the
 * adapter callbacks. onSkuDetailsLoaded sets the first selection, btnNext sends selectedSku to
 * onSkuSelected, and a non-empty purchase update closes the screen through onBackPressed, which
 * posts an exit event.
 */
package com.game.boy.mobile.ds.ds_at_launch_v5

import shop.SkuAdapter
import app.zennoto.trackEventWithParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityDsAtLaunchV5Binding
import app.utils.ExitStoreEvent
import app.utils.FromScreen
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import app.tracking.BillingViewModel
import app.tracking.Analytics as EventLogger
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.ExperimentConfig
import gba.game.emulator.metaverse.R
import androidx.core.content.ContextCompat
import eightbitlab.com.blurview.RenderScriptBlur
import org.koin.android.ext.android.inject
import app.billing.ui.AdapterBase
import app.subscription.setSubscriptionText
import unnamed.FeatureFlags
import app.reload.dismissDialog
import app.reload.openUrlChooser
import app.reload.toSpanned
import app.ads.ScreenSize
import android.view.View
import app.ads.loadImage
import java.util.HashMap

class DsAtLaunchV5Activity :
    CommonZennoToActivity<ActivityDsAtLaunchV5Binding>(ActivityDsAtLaunchV5Binding::class.java) {
    /**
     * Filled by readIntentExtras during setupView and read in onResume, so setupView must run
     * before the first onResume.
     */
    private var isAutoShow: Boolean = false
    /**
     * Makes the first selection in onSkuDetailsLoaded happen only once, for the first non-empty
     * list.
     */
    private var hasLoadedSkus = false
    /**
     * Stays null until a SKU is matched or clicked; while null, btnNext does nothing.
     */
    private var selectedSku: SkuInfo? = null
    private var dsCondition: String = ""
    private var extraInfo: Map<String, String> = mapOf()
    private val billingViewModel: BillingViewModel by inject()

    override fun createStoreConfig(): BillingViewModel {
        return billingViewModel
    }

    override fun createRecyclerAdapter(): AdapterBase<*> {
        return skuAdapter
    }

    /**
     * A missing extra becomes false, an empty string or an empty map. An extra that is not a
     * HashMap also gives an empty map, because the `as?` cast yields null.
     */
    private fun readIntentExtras() {
        isAutoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION").orEmpty()
        extraInfo = intent
            ?.extras
            ?.get("KEY_EXTRA_INFO")
            ?.let { it as? HashMap<String, String> }
            ?.toMap()
            ?: emptyMap()
    }

    /**
     * Lazy, so createRecyclerAdapter and the callbacks set in onResume share a single adapter
     * instance.
     */
    private val skuAdapter: SkuAdapter by lazy { SkuAdapter() }

    override fun isLoadingEnabled(): Boolean {
        return true
    }

    override fun shouldShowPurchases(): Boolean {
        return FeatureFlags.isEnabled()
    }

    override fun getRecyclerView(): RecyclerView? {
        return findViewById(R.id.rvDsOb)
    }

    /**
     * Any non-empty update closes the screen, and the exit event is logged through onBackPressed.
     */
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isNotEmpty()) {
            onBackPressed()
        }
    }

    override fun onSkuDetailsLoaded(
        fullSkuDetail: List<SkuInfo>,
        showingSkuDetail: List<SkuInfo>
    ) {
        // An empty list leaves the flag false, so a later non-empty list can still make the first
        // selection.
        if (!hasLoadedSkus && showingSkuDetail.isNotEmpty()) {
            hasLoadedSkus = true
            // Takes the first in-app product or promoted SKU. When none matches, selectedSku keeps
            // its old value.
            val sku = showingSkuDetail.firstOrNull {
                it.sku.skuDetails.productType == BillingClient.ProductType.INAPP || it.isPromoted
            }
            sku?.let {
                selectedSku = it
            }
            skuAdapter.setSelectedIndex(0)

            viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
        }
    }

    /**
     * Runs on every return to the screen. Each time, it logs the impression again, calls
     * initScreen again and replaces both adapter callbacks.
     */
    override fun onResume() {
        super.onResume()
        trackEventWithParams(
            Analytics.dsImpr,
            mapOf(
                AnalyticsScreen.dsCondition to dsCondition
            )
        )
        val screenName = DsAtLaunchV5Activity::class.java.simpleName
        billingViewModel.initScreen(
            fromScreen = screenName,
            screenName = screenName,
            isAutoShow = isAutoShow,
            dsCondition = dsCondition,
            configName = "",
            extraInfo = extraInfo
        )

        skuAdapter.setOnItemClick { position: Int, skuInfo: SkuInfo ->
            selectedSku = skuInfo
            skuAdapter.setSelectedIndex(position)
        }

        // Replaces the literal "$PRICE" token in the string resource with the price plus "/week".
        // For example, a price of "3.99" gives "3.99/week". The text then fades in.
        skuAdapter.setPriceCallback {
            viewbinding.tvTrial.text =
                getString(R.string.try_3_days_for_free_then_3_99_week).replace("\$PRICE", "$it/week")
                    .toSpanned()
            viewbinding.tvTrial.animateIn()
        }
    }

    private fun onSkuSelected(skuInfo: SkuInfo) {
        // Reads the item list from the second value of itemStoreConfig. Only the entries marked
        // isLifetime are used below.
        val lifeTimePurchases =
            IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        val purchases =
            skuInfo.sku.purchases?.filter { purchase: Purchase ->
                purchase.isAutoRenewing
            }
        // When the SKU carries no auto-renewing purchase, a new purchase is started. Otherwise
        // subscribe() is called with its product id.
        if (purchases.isNullOrEmpty()) {
            // A null LiveData value is treated as no purchases, so a purchase can still start.
            val currentPurchases: List<Purchase> = billingViewModel.purchases.value ?: emptyList()
            // Nothing is bought while a lifetime product is already owned
            val lifeTimePurchase: Purchase? = currentPurchases.firstOrNull { p ->
                lifeTimePurchases.any { it.isLifetime && p.products.contains(it.item) }
            }
            if (lifeTimePurchase == null) {
                val activePurchase: Purchase? =
                    currentPurchases.firstOrNull { it.isAutoRenewing }
                // The last product id of the first auto-renewing current purchase is passed as the
                // old product. It is null when there is none.
                val oldProductId = activePurchase?.products?.lastOrNull()

                // The SKU to buy goes in as the second argument, and oldProductId goes in as the
                // third.
                val oldSkuDetails = skuInfo.sku
                billingViewModel.purchase(this, oldSkuDetails, oldProductId)
            }
        } else {
            billingViewModel.subscribe(skuInfo.sku.skuDetails.productId)
        }
    }

    /**
     * Draws the screen edge to edge. API 30 and later use setDecorFitsSystemWindows(false); older
     * versions use FLAG_LAYOUT_IN_SCREEN.
     */
    private fun setupWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
        }

        // Applies only the left, bottom and right system-bar insets as margins, so the top of the
        // content extends under the status bar. Returning CONSUMED stops the insets from reaching
        // child views.
        ViewCompat.setOnApplyWindowInsetsListener(viewbinding.root) { view, windowInsets ->
            val inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val customMarginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            customMarginLayoutParams.leftMargin = inset.left
            customMarginLayoutParams.bottomMargin = inset.bottom
            customMarginLayoutParams.rightMargin = inset.right
            view.layoutParams = customMarginLayoutParams
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupTextLinks() {
        // Each link opens its URL in a chooser and then calls dismissDialog.
        viewbinding.tvPrivacy.setOnSafeClickListener {
            openUrlChooser(
                getString(R.string.policy_link),
                getString(R.string.policy_title)
            )
            dismissDialog(this)
        }
        viewbinding.tvTerm.setOnSafeClickListener {
            openUrlChooser(
                getString(R.string.term_link),
                getString(R.string.term_title)
            )
            dismissDialog(this)
        }
        viewbinding.tvTermDescription.text =
            Html.fromHtml(getString(R.string.subscription_term), Html.FROM_HTML_MODE_LEGACY)
    }

    private fun setupLayout() {
        // Sizes the background to the full ScreenSize, so the fractional margins below line up
        // with it.
        viewbinding.ivBackground.layoutParams = viewbinding.ivBackground.layoutParams.apply {
            height = ScreenSize.height
            width = ScreenSize.width
        }

        // Places the button top at 83.125% of the screen height. For example, a height of 1600
        // gives a top margin of 1330.
        viewbinding.btnNext.layoutParams = viewbinding.btnNext.layoutParams.apply {
            (this as ViewGroup.MarginLayoutParams).setMargins(
                0,
                (ScreenSize.height * 0.83125).toInt(),
                0,
                0
            )
        }
        // Places the subtitle at 30.75% of the height. For example, a height of 1600 gives a top
        // margin of 492.
        viewbinding.cvSubTitle.layoutParams = viewbinding.cvSubTitle.layoutParams.apply {
            (this as ViewGroup.MarginLayoutParams).topMargin =
                (ScreenSize.height * 0.3075).toInt()
        }
        // The subtitle blur uses the root view as its source, with a radius of 4.
        viewbinding.bvSubTitle.setupWith(
            viewbinding.root,
            RenderScriptBlur(this)
        )
            .setBlurRadius(4f)

        viewbinding.ivBackground.loadImage(
            ContextCompat.getDrawable(
                this,
                R.drawable.background_ds_ob_v5
            )
        )
    }

    /**
     * Pins fontScale to 1 so the system font size does not change the fixed-fraction layout. The
     * override is applied only when the scale differs from 1.
     */
    override fun attachBaseContext(newBase: Context?) {
        val override = Configuration(newBase?.resources?.configuration)
        if (override.fontScale != 1f) {
            override.fontScale = 1f
            applyOverrideConfiguration(override)
        }

        super.attachBaseContext(newBase)
    }

    override fun setupView(savedInstanceState: Bundle?) {
        // Uses portrait on every API level except 26, where the orientation is left unspecified.
        requestedOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.setNavigationBarColor(Color.BLACK)
        setupWindow()
        setupLayout()
        setupTextLinks()

        // Called after the layout setup and before onResume, which depends on these fields.
        readIntentExtras()

        viewbinding.ivBack.setOnSafeClickListener {
            this.onBackPressed()
        }

        // Shows the back button only after 3000 ms.
        viewbinding.ivBack.postDelayed({
            viewbinding.ivBack.setVisible()
        }, 3000)

        viewbinding.btnNext.setOnSafeClickListener {
            selectedSku?.let {
                onSkuSelected(it)
            }
        }
    }

    /**
     * Called by ivBack, by the system back action and after a purchase update. Each call logs
     * ExitStoreEvent after the screen finishes its back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        EventLogger.post(ExitStoreEvent)
    }

    companion object {
        /**
         * Does nothing when context is null. NEW_TASK is added only when shouldStartNewTask is
         * true, so null counts as false. fromScreen is added under "FROM_SCREEN" on top of the
         * extras from createIntent.
         */
        fun start(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            shouldStartNewTask: Boolean?,
            fromScreen: FromScreen?
        ) {
            context?.let {
                val intent = CommonZennoToActivity.createIntent(
                    context,
                    DsAtLaunchV5Activity::class.java,
                    isAtLaunch,
                    isAutoShow,
                    dsCondition,
                    extraInfo
                )
                if (shouldStartNewTask == true) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                intent.putExtra("FROM_SCREEN", fromScreen)
                context.startActivity(intent)
            }
        }
    }
}

/**
 * Fades the view in from transparent.
 */
private fun View.animateIn() {
    // Sets alpha to 0 before the view becomes visible, so it never shows at full opacity before
    // the fade starts.
    alpha = 0f
    setVisible()
    animate().alpha(1f).start()
}
