/*
 * Shows a store screen that lists purchasable items in a RecyclerView, lets the user pick one, and
 * starts a purchase or subscription through the injected BillingViewModel. The base
 * CommonZennoToActivity drives the screen through the overrides here: it takes the adapter, the
 * view model and the recycler view, then calls back when item details load and when purchases
 * change. selectedSku is shared state. The first load sets it, item taps replace it, and the next
 * button passes it to selectSku. setupView reads the intent extras before onResume forwards them
 * to setupScreen and analytics.
 */
package com.game.boy.mobile.feature.ob.ob1.ds

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import ui.zennoto.SkuAdapter
import co.solvaza.library.objects.IAPItem
import co.solvaza.library.objects.SkuInfo
import co.solvaza.library.views.zennoTo.CommonZennoToActivity
import com.android.billingclient.api.Purchase
import com.game.boy.databinding.ActivityDirectStoreObBinding
import app.reload.dismissDialog
import app.reload.openUrlChooser
import app.tracking.Analytics
import app.tracking.BillingViewModel
import app.zennoto.trackEventWithParams
import app.ads.ScreenSize
import app.ads.loadImage
import app.billing.ui.AdapterBase
import app.subscription.setSubscriptionText
import org.koin.android.ext.android.inject
import app.remoteconfig.Analytics as AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.ExperimentConfig
import unnamed.FeatureFlags
import app.utils.FromScreen
import app.utils.ScreenEvent
import app.utils.setOnSafeClickListener
import app.utils.setVisible

class ZennoToObActivity : CommonZennoToActivity<ActivityDirectStoreObBinding>(ActivityDirectStoreObBinding::class.java) {
    companion object {
        /**
         * A null context makes this a no-op. NEW_TASK is added only when isNewTask is true,
         * because Android requires it when starting from a context that is not an Activity.
         * fromScreen is stored under "FROM_SCREEN", which this class never reads back.
         */
        fun start(
            context: Context?,
            isAtLaunch: Boolean,
            isAutoShow: Boolean,
            dsCondition: String,
            extraInfo: HashMap<String, String>,
            isNewTask: Boolean?,
            fromScreen: FromScreen?,
        ) {
            context?.run {
                val intent = CommonZennoToActivity.createIntent(
                    this, ZennoToObActivity::class.java, isAtLaunch, isAutoShow, dsCondition, extraInfo
                )
                if (isNewTask == true) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intent.putExtra("FROM_SCREEN", fromScreen)
                startActivity(intent)
            }
        }
    }

    /**
     * isAutoShow, dsCondition and extraInfo start empty and are filled only by loadIntentExtras.
     */
    private var isAutoShow = false
    /**
     * Set on the first non-empty load so later detail updates do not reset the user's choice.
     */
    private var skuListLoaded = false
    private var selectedSku: SkuInfo? = null
    private var dsCondition: String = ""
    private var extraInfo: Map<String, String> = mapOf()

    private val billingViewModel: BillingViewModel by inject()
    /**
     * Lazy, so the adapter handed to the base class is the same instance that receives the click
     * listener and selection updates.
     */
    private val skuAdapter: SkuAdapter by lazy { SkuAdapter() }
    override fun isLoadingEnabled(): Boolean = true

    override fun createStoreConfig(): BillingViewModel = billingViewModel

    override fun createRecyclerAdapter(): AdapterBase<*> = skuAdapter

    override fun shouldShowPurchases(): Boolean {
        return FeatureFlags.isEnabled()
    }

    override fun getRecyclerView(): RecyclerView {
        return findViewById(gba.game.emulator.metaverse.R.id.rvDsOb)
    }

    /**
     * Ignored after the first non-empty list. It picks the first item that is an in-app product or
     * is promoted. If none matches, the earlier selection stays. For example, with [monthly
     * subscription, lifetime in-app], the lifetime item is selected while the adapter highlights
     * row 0.
     */
    override fun onSkuDetailsLoaded(fullSkuDetail: List<SkuInfo>, showingSkuDetail: List<SkuInfo>) {
        if (skuListLoaded || showingSkuDetail.isEmpty()) return
        skuListLoaded = true
        val subRangeSku = showingSkuDetail.find { it.sku.skuDetails.productType == "inapp" || it.isPromoted }
        selectedSku = subRangeSku ?: selectedSku

        val promotedSku = showingSkuDetail.find { it.isPromoted }
        showingSkuDetail.minus(promotedSku)

        skuAdapter.updateSelectedPosition(0)
        viewbinding.tvTermDescription.setSubscriptionText(showingSkuDetail)
    }

    /**
     * The subscribe path runs when the item has no auto-renewing purchase, including when its
     * purchase list is null. Otherwise the product is bought by its id.
     */
    private fun selectSku(skuInfo: SkuInfo) {
        // The store config's second part is parsed into IAPItems so owned products can be matched
        // to lifetime items.
        val skuRangeMap = IAPItem.parseList(ExperimentConfig.itemStoreConfig.second.toString())
        if (skuInfo.sku.purchases?.filter { it.isAutoRenewing }.isNullOrEmpty()) {
            val purchases = billingViewModel.purchases().value ?: emptyList()
            // A purchase that contains a lifetime item blocks a new subscription
            val isLifetime = purchases.find { purchase ->
                skuRangeMap.find { item ->
                    purchase.products.find { item.item == it } != null && item.isLifetime
                } != null
            } != null

            if (isLifetime) return

            // The offer id is the first product id of the first auto-renewing purchase. It is null
            // when there is no such purchase or its product list is empty.
            val defaultOfferId = purchases.find { it.isAutoRenewing }?.products?.ifEmpty { null }
                ?.first()
            billingViewModel.subscribeWithOffer(this@ZennoToObActivity, skuInfo.sku, defaultOfferId)
        } else {
            billingViewModel.buy(skuInfo.sku.skuDetails.productId)
        }
    }

    /**
     * Any non-empty purchase update closes the screen. An empty list leaves it open.
     */
    override fun onPurchasesUpdated(purchaseList: List<Purchase>) {
        if (purchaseList.isNotEmpty()) {
            finish()
        }
    }

    /**
     * The screen draws behind the system bars, using the API 30 call or the older layout flag.
     */
    private fun setupWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            )
        }

        // Only the left, bottom and right insets become margins, so content can still sit under
        // the status bar. Consuming the insets stops children from applying them again. The cast
        // requires the root's layout params to be MarginLayoutParams.
        ViewCompat.setOnApplyWindowInsetsListener(viewbinding.root) { view, insets ->
            val systemBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                leftMargin = systemBarInset.left // left
                bottomMargin = systemBarInset.bottom // bottom
                rightMargin = systemBarInset.right // right
            }.let {
                view.layoutParams = it
            }
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Each link opens a URL chooser with its title and then calls dismissDialog with this
     * activity.
     */
    private fun setupPrivacyText() {
        viewbinding.tvPrivacy.setOnSafeClickListener {
            val url = getString(gba.game.emulator.metaverse.R.string.policy_link)
            val title = getString(gba.game.emulator.metaverse.R.string.policy_title)
            openUrlChooser(url, title)
            dismissDialog(this)
        }

        viewbinding.tvTerm.setOnSafeClickListener {
            val url = getString(gba.game.emulator.metaverse.R.string.term_link)
            val title = getString(gba.game.emulator.metaverse.R.string.term_title)
            openUrlChooser(url, title)
            dismissDialog(this)
        }

        viewbinding.tvTermDescription.text =
            Html.fromHtml(getString(gba.game.emulator.metaverse.R.string.subscription_term), Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Sizes follow screen height. At 1600 px, the image is 704 px tall and the button's top margin
     * is 1330 px.
     */
    private fun setupLayout() {
        viewbinding.ivOb.updateLayoutParams {
            height = (ScreenSize.height * 0.44).toInt()
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        viewbinding.btnNext.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            setMargins(0, (ScreenSize.height * 0.83125).toInt(), 0, 0)
        }
        viewbinding.ivOb.loadImage(ContextCompat.getDrawable(this, gba.game.emulator.metaverse.R.drawable.image_ds_ob))
    }

    /**
     * Pins font scale to 1.0 so system text size cannot break the height-based layout. The
     * override is applied only when the scale differs.
     */
    override fun attachBaseContext(newBase: Context?) {
        val configuration = Configuration(newBase?.resources?.configuration)
        if (configuration.fontScale != 1.0F) {
            configuration.fontScale = 1.0F
            applyOverrideConfiguration(configuration)
        }
        super.attachBaseContext(newBase)
    }

    override fun setupView(savedInstanceState: Bundle?) {
        // Only API 26 keeps the orientation unspecified. Every other version is locked to
        // portrait.
        requestedOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The screen event is posted only on a fresh creation, not when the activity is restored
        // from saved state.
        if (savedInstanceState == null) {
            Analytics.post(ScreenEvent.instance)
        }

        window.navigationBarColor = Color.BLACK

        setupWindowInsets()
        setupLayout()
        val binding = viewbinding
        setupPrivacyText()

        // Must run before onResume, which sends these values to analytics and the view model.
        loadIntentExtras()
        binding.ivBack.setOnSafeClickListener {
            finish()
        }

        // The back button is shown after 3000 ms. Its click listener is already attached when it
        // appears.
        binding.ivBack.postDelayed({
            binding.ivBack.setVisible()
        }, 3000L)

        // Does nothing until a first load or a tap has set selectedSku.
        binding.btnNext.setOnSafeClickListener {
            selectedSku?.let { selectSku(it) }
        }
    }

    private fun loadIntentExtras() {
        isAutoShow = intent.getBooleanExtra("KEY_IS_AUTO_SHOW", false)
        dsCondition = intent.getStringExtra("KEY_DS_CONDITION") ?: ""
        // A missing extra or one of another type yields an empty map.
        extraInfo = (intent?.extras?.get("KEY_EXTRA_INFO") as? HashMap<String, String>)?.let {
            it.toMap()
        } ?: mapOf()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the billing flow logs another impression.
        trackEventWithParams(
            AnalyticsEvent.dsImpr,
            mapOf(AnalyticsScreen.dsCondition to dsCondition)
        )

        billingViewModel.setupScreen(
            ZennoToObActivity::class.java.simpleName,
            ZennoToObActivity::class.java.simpleName,
            isAutoShow,
            dsCondition,
            "",
            extraInfo
        )

        // The listener is reassigned on each resume, replacing the previous one. A tap stores the
        // item and moves the highlight to its position.
        skuAdapter.setOnItemClickListener { position, sku ->
            selectedSku = sku
            skuAdapter.updateSelectedPosition(position)
        }
    }
}
